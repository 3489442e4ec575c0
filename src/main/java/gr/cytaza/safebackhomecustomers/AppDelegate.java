package gr.cytaza.safebackhomecustomers;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The application: keeps a static context and stores the settings (res/values/settings.xml) into
 * SecurePreferences under the names the screens read. It also holds the one Volley queue that
 * every request goes through, since each queue starts threads that run for the app's life.
 */
public class AppDelegate extends Application {

    private static Context theContext;
    private static RequestQueue theQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        theContext = getApplicationContext();
        theQueue = Volley.newRequestQueue(theContext);
        SecurePreferences.setValue(this, "api_url", getString(R.string.api_url));
        SecurePreferences.setValue(this, "api_username", getString(R.string.api_username));
        SecurePreferences.setValue(this, "api_password", getString(R.string.api_password));
        SecurePreferences.setValue(this, "stripe_pk", getString(R.string.stripe_pk));
        ApiHelper.setupContext(this);
    }

    public static Context getContext() {
        return theContext;
    }

    public static RequestQueue getRequestQueue() {
        return theQueue;
    }
}
