/*
 * Shows the customer's screen for a call whose driver has arrived. It reads the call and driver
 * details from the fragment arguments, shows the driver's name and downloaded avatar, and offers
 * either a phone call to the driver or a confirmed cancellation. It also connects to the Pusher
 * channel "events". When a "trip-started" event names the same call ID, it replaces itself with
 * TripStrartedActivity, carrying the driver and trip details from the event. Cancelling logs an
 * analytics event, then POSTs status "4" for the call with Basic auth; a reply with a nonzero
 * count resets the stored call state and swaps in MapActivity. The call ID read from the arguments
 * is the shared state that both the cancel path and the event filter rely on.
 */
package gr.cytaza.safebackhomecustomers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverArrivedActivity extends MyFragment {
    /**
     * Pusher connection created and connected in onCreateView; the channel below is subscribed
     * through it.
     */
    Pusher pusher;
    Channel channel;
    String EstimatedArrival;
    TextView estimated_wait;
    /**
     * Call ID from the arguments: the cancel dialog sends it, and the trip-started listener reacts
     * only to events carrying the same ID. It stays null when no arguments were passed, so then no
     * event matches.
     */
    String CustomerCallIDtoCheck;
    String DriverID;
    String DriverName;
    String DriverMobile;
    long minutes = 0;
    Integer int_minutes = 0;
    /**
     * Set in onCreateView and used by cancelCall, so cancelCall depends on the view having been
     * created first.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  inflater.inflate(R.layout.activity_driver_arrived, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        TextView driver_name = view.findViewById(R.id.driver_name);
        estimated_wait     = view.findViewById(R.id.estimated_wait);
        ImageView driver_avatar = view.findViewById(R.id.driver_avatar);
        ImageView driver_mobile     = view.findViewById(R.id.driver_mobile);

        driver_avatar.setImageResource(R.drawable.avatar);

        // Every argument falls back to "0" when its key is missing; the whole block, including the
        // cancel listener and the avatar download, is skipped when there are no arguments.
        Bundle bundle = getArguments();
        if (bundle!=null) {
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
            DriverID     = bundle.getString("DriverID", "0");
            DriverName   = bundle.getString("DriverName", "0");
            DriverMobile   = bundle.getString("DriverMobile", "0");
            EstimatedArrival  = bundle.getString("EstimatedArrival", "0");

            TextView cancel_call           = view.findViewById(R.id.cancel_call);
            cancel_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancellation runs only from the positive button; the negative button's
                    // listener is empty, so choosing it just closes the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
                    alertDialog.setTitle(v.getResources().getString(R.string.activity_cancel_call));
                    alertDialog.setMessage(v.getResources().getString(R.string.activity_sure_to_cancel));
                    alertDialog.setIcon(R.drawable.location_delete);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, v.getResources().getString(R.string.code_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelCall(CustomerCallIDtoCheck);
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, v.getResources().getString(R.string.code_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
            });


            driver_name.setText(DriverName);

            //Load the driver's avatar
            String cUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Avatar URL is the stored API base plus a per-driver path, e.g. base B and DriverID
            // "7" give B/images/users/user_7.png.
            String cUrl2 = cUrl + "/images/users/user_" + DriverID + ".png";

            new MyFragment.DownloadImageTask(driver_avatar)
                    .execute(cUrl2);

        }

        //============= PUSHER SECTION START ==============//
        PusherOptions options;

        options = new PusherOptions();
        // The cluster together with the key passed to Pusher selects which app's channels this
        // connection reaches.
        options.setCluster("eu");

        pusher = new Pusher("YOUR_PUSHER_APP_KEY",options);
        pusher.connect();

        // The subscription itself is not tied to one call; the listener limits handling to this
        // screen's call by checking the call ID of each event.
        channel = pusher.subscribe("events");

        channel.bind("trip-started", new SubscriptionEventListener() {
            @Override
            public void  onEvent(String channelName, final String eventName, final String data) {
                try {

                    // Expects data shaped like {"driver":{id, firstname, lastname, mobile},
                    // "customer_call":{id, estimated_duration, end_address}}; any missing key
                    // throws JSONException, which is printed, and the event is ignored.
                    JSONObject dataJSON = new JSONObject(data);
                    JSONObject DriverInfo = dataJSON.getJSONObject("driver");
                    JSONObject CustomerCallInfo  = dataJSON.getJSONObject("customer_call");

                    // These locals shadow the fields of the same names, so the next screen gets
                    // the event's values, not the ones from this screen's arguments.
                    final String DriverID       = DriverInfo.getString("id");
                    // Full name is first and last name joined by one space, e.g. firstname "A" and
                    // lastname "B" give "A B".
                    final String DriverName     = DriverInfo.getString("firstname") + " " + DriverInfo.getString("lastname");
                    final String DriverMobile   = DriverInfo.getString("mobile");
                    final String CustomerCallID = CustomerCallInfo.getString("id");
                    final String EstimatedDuration = CustomerCallInfo.getString("estimated_duration");
                    final String Destination    = CustomerCallInfo.getString("end_address");
                    // String comparison: an event for call "12" while this screen holds "12"
                    // proceeds; any other ID, or a null stored ID, is ignored.
                    if (CustomerCallID.equals(CustomerCallIDtoCheck)) {
                        //The trip for this call has started
                        try {
                            hideMenuItems();
                            // If the fragment is no longer attached, getFragmentManager returns
                            // null. The resulting exception, like one from commit after the state
                            // was saved, is caught below and only printed, so the screen stays as
                            // it is.
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            TripStrartedActivity trip_strated_fragment = new TripStrartedActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", CustomerCallID);
                            bundle.putString("DriverID", DriverID);
                            bundle.putString("DriverName", DriverName);
                            bundle.putString("DriverMobile", DriverMobile);
                            bundle.putString("EstimatedDuration", EstimatedDuration);
                            bundle.putString("Destination", Destination);
                            trip_strated_fragment.setArguments(bundle);
                            fragT.replace(R.id.content_fragment, trip_strated_fragment);
                            fragT.commit();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //============= PUSHER SECTION END ==============//

        driver_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once and needs CALL_PHONE; DriverMobile comes from the
                // arguments and is null when none were passed.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + DriverMobile));
                // Without the permission, this tap only asks for it and places no call; the user
                // has to tap again once it is granted. The SecurityException catch covers a
                // permission lost between the check and the call.
                if (ContextCompat.checkSelfPermission(DriverArrivedActivity.this.getActivity(), Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(DriverArrivedActivity.this.getActivity(), new String[] {Manifest.permission.CALL_PHONE},10);
                else
                    try {
                        startActivity(callIntent);
                    }
                    catch (java.lang.SecurityException e) {
                        e.printStackTrace();
                    }
            }
        });

        // The wait label always shows the fixed arrived text, whatever the arguments hold.
        estimated_wait.setText(getResources().getString(R.string.code_driver_arrived));

        return view;
    }

    /**
     * Cancels the call named by CustomerCallID; needs onCreateView to have run first, since it
     * uses the analytics instance set there.
     */
    public void cancelCall(final String CustomerCallID)
    {
        //This code runs on button cancel click
        SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // UserID falls back to an empty string when none is stored; it is set as the analytics
        // user and put in the event either way.
        String user_id = user_settings.getString("UserID", "");
        mFirebaseAnalytics.setUserId(user_id);

        // Build the analytics event parameters
        Bundle params = new Bundle();
        params.putString("user_id", user_id);
        params.putString("customer_call_id", CustomerCallID);

        // Send it to Firebase.
        mFirebaseAnalytics.logEvent("trip_cancelled_after_driver_arrived", params);

        // Offline, nothing is sent and no message is shown; the screen stays as it is.
        if (isNetworkAvailable()) {
            // Progress dialog shown while the request runs; both the success and the error
            // listener dismiss it.
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String cUrl = api_url + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject jsonBody  = new JSONObject();
            try {
                // Status is sent as the string "4", the same value DriverRespondedActivity sends
                // when cancelling.
                jsonBody.put("status", "4");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            final JsonObjectRequest vRequest = new JsonObjectRequest(Request.Method.POST, cUrl, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    // A screen left meanwhile goes no further.
                    if (!isAdded()) return;
                    try {
                        // count is read as text, so a numeric 0 and "0" are treated alike. For
                        // example, count 1 clears the call and leaves for the map. Count 0, or a
                        // reply without count (a printed JSONException), keeps this screen with
                        // the dialog already dismissed.
                        if(!response.getString("count").toString().equals("0")) {
                            SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = user_settings.edit();
                            // Both stored values are overwritten with "0", the same fallback the
                            // argument reads use.
                            editor.putString("CustomerCallID", "0");
                            editor.putString("response_value", "0");
                            editor.apply();

                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            MapActivity map_fragment = new MapActivity();
                            fragT.replace(R.id.content_fragment, map_fragment);
                            // commitAllowingStateLoss lets the switch happen even if the activity
                            // state was already saved, where commit would throw.
                            fragT.commitAllowingStateLoss();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    error.printStackTrace();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Credentials are read from secure storage each time Volley asks for headers;
                    // missing ones become empty strings, giving ":" as the credential.
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String credentials = api_username + ":" + api_password;

                    // NO_WRAP keeps the Base64 text free of line breaks, which would split the
                    // header; e.g. "a:b" becomes "Basic YTpi".
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);

                    return params;
                }

            };


            // Add the request to the RequestQueue.
            RequestQueue queue = AppDelegate.getRequestQueue();
            // The app-wide queue from AppDelegate sends the request off the main thread, and
            // Volley delivers both listeners back on the main thread.
            queue.add(vRequest);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and locale; text that does
     * not match prints a stack trace and returns null. A new formatter per call means no formatter
     * instance is shared between callers.
     */
    public static Date StringDateToDate(String StrDate)
    {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        try
        {
            dateToReturn = (Date)dateFormat.parse(StrDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * True only when an active network exists and reports itself connected; with no active network
     * getActiveNetworkInfo gives null and this returns false.
     */
    @Override
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return  (networkInfo != null && networkInfo.isConnected());
    }

}
