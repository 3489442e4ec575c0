/*
 * Runs the customer login screen. When a network is connected, the login button posts the typed
 * email and password as JSON with Basic credentials through the app-wide Volley queue. A reply
 * whose users.id is not "0" is copied into the default shared preferences, reported to Firebase
 * Analytics and used to subscribe to push interests; it then leads to the map, or to verification
 * when mobile_verified is "0". A reply lacking an expected field shows a login-failure alert for
 * two seconds, and a network or HTTP error shows a network alert for three. Links lead to
 * registration and to the web password-reset page.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.pushnotifications.PushNotifications;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyFragment {
    /**
     * Set in onCreateView and used by the login callback to tag the user and log the login event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_login, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());

        // Final so the login listener reads the typed values when it is clicked, not when the view
        // is built.
        final EditText email = (EditText)rootView.findViewById(R.id.input_email);
        final EditText password = (EditText)rootView.findViewById(R.id.input_password);

        // GO TO SIGNUP - REGISTER PAGE - BUTTON
        Button link_signup = (Button)rootView.findViewById(R.id.link_signup);
        link_signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMenuItems();
                // Replaces the content area with the registration fragment; hideMenuItems runs
                // first, as it does before each navigation in this class.
                FragmentManager FragManager = getFragmentManager();
                FragmentTransaction FragTransaction = FragManager.beginTransaction();
                FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                RegisterActivity fragment = new RegisterActivity();
                FragTransaction.replace(R.id.content_fragment, fragment);
                FragTransaction.commit();
            }
        });

        // FORGOT THE PASSWORD
        TextView link_forgot = (TextView)rootView.findViewById(R.id.link_forgot);
        link_forgot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens {api_url}/password/reset in an activity that accepts browsable links.
                // startActivity throws ActivityNotFoundException if no installed app handles the
                // URI.
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                browserIntent.setData(Uri.parse(api_url + "/password/reset"));
                startActivity(browserIntent);
            }
        });

        // LOGIN BUTTON
        Button btn_login = (Button)rootView.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check - Is the device Online?
                if (isNetworkAvailable()) {
                    // Show the Loading Spinner
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                    // The server address comes from the stored api_url, with the path
                    // /api/users/auth/3 appended.
                    String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/users/auth/3";
                    JSONObject post = new JSONObject();
                    try {
                        post.put("email", email.getText().toString());
                        post.put("password", password.getText().toString());
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            // The spinner closes before this check, so it never outlives the
                            // fragment. After detaching, getResources and getFragmentManager must
                            // not be used.
                            if (!isAdded()) return;
                            try {
                                // A users.id of "0" means no match: the spinner closes and nothing
                                // else happens. A missing field, including users itself, throws
                                // JSONException and shows the failure alert instead.
                                if (!response.getJSONObject("users").getString("id").toString().equals("0")) {
                                    // Save the informations
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor = settings.edit();
                                    // Each putString stays in the editor until apply(). If a later
                                    // field is missing, the exception skips apply, so a partial
                                    // profile is not saved.
                                    editor.putString("UserID", response.getJSONObject("users").getString("id").toString());
                                    editor.putString("UserFirstname", response.getJSONObject("users").getString("firstname"));
                                    editor.putString("UserLastname", response.getJSONObject("users").getString("lastname"));
                                    editor.putString("UserStripeId", response.getJSONObject("users").getString("stripe_customer_id"));
									editor.putString("UserEmail", response.getJSONObject("users").getString("email"));
                                    editor.putString("UserMobile", response.getJSONObject("users").getString("mobile"));
									editor.putString("UserAddress", response.getJSONObject("users").getString("address"));
									editor.putString("UserLanguage", response.getJSONObject("users").getString("language"));
									editor.putString("UserDisability", response.getJSONObject("users").getString("disabled"));
                                    editor.putString("UserMobileVerified", response.getJSONObject("users").getString("mobile_verified").toString());
                                    editor.putString("UserCreditCardVerified", response.getJSONObject("users").getString("credit_card_verified").toString());
                                    editor.putString("UserAvatar", response.getJSONObject("users").getString("avatar").toString());
                                    editor.apply();

                                    // FIREBASE ANALYTICS
                                    final String user_id = settings.getString("UserID", "");
                                    final String user_email = settings.getString("UserEmail", "");
                                    mFirebaseAnalytics.setUserId(user_id);

                                    Bundle mybundle = new Bundle();
                                    mybundle.putString("user_id", user_id);
                                    mybundle.putString("user_email", user_email);
                                    mFirebaseAnalytics.logEvent("app_login", mybundle);

                                    // PUSHER
                                    PushNotifications.start(getContext(), "YOUR_PUSHER_INSTANCE_ID");
                                    // For user ID "17", the device ends up subscribed to
                                    // "safebackhome", "safebackhome_17" and
                                    // "debug-safebackhome_17".
                                    PushNotifications.subscribe("safebackhome");
                                    final String UserId = settings.getString("UserID", "0");
                                    PushNotifications.subscribe("safebackhome_" + UserId);
                                    // Log.wtf logs at assert level; the message names the debug
                                    // interest subscribed on the next line.
                                    Log.wtf("MyNotification - Subscribe", "debug-safebackhome_" + UserId);
									PushNotifications.subscribe("debug-safebackhome_" + UserId);

                                    // Any mobile_verified value other than "0", e.g. "1", goes to
                                    // the map; "0" goes to the verification fragment.
                                    if (!response.getJSONObject("users").getString("mobile_verified").toString().equals("0")) {
                                        // GO INTO MAP
                                        hideMenuItems();
                                        FragmentManager FragManager = getFragmentManager();
                                        FragmentTransaction FragTransaction = FragManager.beginTransaction();
                                        FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        MapActivity fragment = new MapActivity();
                                        FragTransaction.replace(R.id.content_fragment, fragment);
                                        // The reply can arrive after the activity has saved its
                                        // state, where commit() would throw; this commit accepts
                                        // losing the transaction on restore instead.
                                        FragTransaction.commitAllowingStateLoss();
                                    }
                                    else {
                                        // GO INTO VERIFICATION
                                        hideMenuItems();
                                        FragmentManager FragManager = getFragmentManager();
                                        FragmentTransaction FragTransaction = FragManager.beginTransaction();
                                        FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        VerificationActivity fragment = new VerificationActivity();
                                        FragTransaction.replace(R.id.content_fragment, fragment);
                                        FragTransaction.commitAllowingStateLoss();
                                    }
                                }
                            }
                            catch (JSONException e) {
                                // User Not Found!
                                final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle(getResources().getString(R.string.code_login_failure));
                                alert.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alert.setIcon(R.drawable.user_not_found);
                                alert.show();
                                final Handler handler = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                };
                                handler.postDelayed(runnable, 2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures and HTTP error statuses both arrive here; this
                            // alert stays three seconds, one more than the failure alert above.
                            progress.dismiss();
                            if (!isAdded()) return;

                            // Network error
                            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                            alert.setTitle(getResources().getString(R.string.code_login_failure));
                            alert.setMessage(getResources().getString(R.string.code_error_network));
                            alert.setIcon(R.drawable.user_not_found);
                            alert.show();
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 3000);
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            String auth = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                            String auth_enc = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth_enc);
                            return headers;
                        }
                    };
                    // Each login attempt goes through the app's one Volley queue.
                    RequestQueue queue = AppDelegate.getRequestQueue();
                    queue.add(jsonObjectRequest);
                }
            }
        });
        	
		return rootView;
    }
	
    @Override
    public void onResume(){
        super.onResume();
        // The cast requires the host to be an AppCompatActivity, and getSupportActionBar returns
        // null when its theme has no action bar, which would throw here.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        android.support.v7.app.ActionBar actionbar = activity.getSupportActionBar();
        actionbar.show();
    }
    @Override
    public void onStop(){
        super.onStop();
        // Also shown on stop, so the bar is left visible for whichever screen follows.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        android.support.v7.app.ActionBar actionbar = activity.getSupportActionBar();
        actionbar.show();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }
    @Override
    public boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
