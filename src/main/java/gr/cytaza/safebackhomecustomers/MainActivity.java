/*
 * Hosts the app's screens as fragments in one container and switches them from the options menu.
 * onCreate starts the geofence download, then on a fresh start picks LoginActivity or MapActivity
 * from the stored UserID. getGeofences saves the raw response JSON in the default shared
 * preferences. onCreateOptionsMenu keeps the menu reference, and onPrepareOptionsMenu writes the
 * stored unread count into the newsletter title.
 */
package gr.cytaza.safebackhomecustomers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher: hosts every screen in R.id.content_fragment, starting with LoginActivity when no
 * UserID is stored and MapActivity otherwise, stores the geofences, and holds the options menu.
 */
public class MainActivity extends AppCompatActivity {

    /** The options menu, which MyFragment.hideMenuItems() closes. */
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This runs on every creation, including recreation after rotation. A failed request only
        // prints, and any earlier "Geofences" value stays.
        getGeofences();

        // On recreation the fragment manager restores the current fragment itself, so replacing it
        // here would reset the screen.
        if (savedInstanceState == null) {
            String UserID = PreferenceManager.getDefaultSharedPreferences(this).getString("UserID", "0");
            // A stored UserID such as "15" opens the map. With none stored, the fallback "0" opens
            // the login screen.
            Fragment fragment = UserID.equals("0") ? new LoginActivity() : new MapActivity();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
        }
    }

    /**
     * Stores the answer of GET /api/geofences under "Geofences", which MapActivity draws.
     */
    public void getGeofences() {
        // The base URL comes from the value AppDelegate.onCreate stores in SecurePreferences.
        String url = SecurePreferences.getStringValue(this, "api_url", "") + "/api/geofences";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The whole response object is stored as one string, so readers must parse it
                // again. apply() writes to disk asynchronously.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("Geofences", response.toString()).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String auth = SecurePreferences.getStringValue(MainActivity.this, "api_username", "") + ":" + SecurePreferences.getStringValue(MainActivity.this, "api_password", "");
                headers.put("Content-Type", "application/json");
                // NO_WRAP keeps the Base64 credentials on one line inside the header.
                headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        RequestQueue queue = AppDelegate.getRequestQueue();
        queue.add(jsonObjectRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept so that fragments can reach the menu through this activity.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The unread count is the one MyFragment.checkUnread stored last.
        int unread = PreferenceManager.getDefaultSharedPreferences(this).getInt("articles_unread", 0);
        // The title resource is a format string that takes the count. For example, 3 unread fills
        // 3 into the title.
        menu.findItem(R.id.menu_newsletter).setTitle(getString(R.string.menu_newsletter, unread));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        // Each known item builds a new fragment instance. Other ids fall through to the
        // superclass, and no transaction is made.
        switch (item.getItemId()) {
            case R.id.menu_new_ride: fragment = new MapActivity(); break;
            case R.id.menu_my_rides: fragment = new CallsActivity(); break;
            case R.id.menu_my_places: fragment = new LocationsActivity(); break;
            case R.id.menu_payment_card: fragment = new PaymentActivity(); break;
            case R.id.menu_payments: fragment = new PaymentsActivity(); break;
            case R.id.menu_newsletter: fragment = new NewsletterActivity(); break;
            case R.id.menu_new_rental: fragment = new NewRentalActivity(); break;
            default: return super.onOptionsItemSelected(item);
        }
        // The new screen replaces the current one with the shared animations and is not added to
        // the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_fragment, fragment);
        transaction.commit();
        return true;
    }
}
