/*
 * Checks start-up: without a stored user the login screen opens and geofences get stored, which
 * shows as the "Geofences" preference no longer holding its default "0"; with user "1" stored, the
 * map opens.
 */
package gr.cytaza.safebackhomecustomers;

import android.preference.PreferenceManager;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void newUserSeesLoginAndStoresGeofences() {
        MainActivity activity = start();
        waitForScreen(activity, LoginActivity.class);
        waitUntil(() -> !PreferenceManager.getDefaultSharedPreferences(app).getString("Geofences", "0").equals("0"));
    }

    @Test
    public void storedUserSeesMap() {
        loginAs("1");
        waitForScreen(start(), MapActivity.class);
    }
}
