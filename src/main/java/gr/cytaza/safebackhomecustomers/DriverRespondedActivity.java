/*
 * Shows the screen where the customer decides on a driver who responded to a call. It fills in the
 * driver's name, avatar and a wait text from the fragment arguments, then lets the customer cancel
 * or accept. Both choices POST a status for the call to the customer_calls edit endpoint with
 * Basic auth, "4" for cancel and "2" for accept, behind a progress dialog. A reply with a nonzero
 * count moves on: cancel resets the stored call state and returns to MapActivity, while accept
 * builds DriverApprovedActivity's arguments from the first entry of the reply's customer_calls
 * array. The CustomerCallID field, set from the arguments, is what both buttons send.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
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

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRespondedActivity extends MyFragment {

    /**
     * Read from the arguments in onCreateView and passed by both buttons; stays null when there
     * were no arguments.
     */
    String CustomerCallID;
    String DriverID;
    String DriverName;
    /**
     * Minutes as text, parsed as an integer to choose the wait message.
     */
    String EstimatedWait;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view =  inflater.inflate(R.layout.activity_driver_responded, container, false);

        TextView driver_name = view.findViewById(R.id.driver_name);
        TextView estimated_wait   = view.findViewById(R.id.estimated_wait);
        ImageView driver_avatar = view.findViewById(R.id.driver_avatar);

        driver_avatar.setImageResource(R.drawable.avatar);

        // Each value falls back to "0" when its key is missing; with no arguments the labels keep
        // their layout text and the avatar stays the placeholder set above.
        Bundle bundle = getArguments();
        if (bundle!=null) {
            Log.wtf("MY LOG", "Bundle Not null");

            CustomerCallID = bundle.getString("CustomerCallID", "0");
            DriverID = bundle.getString("DriverID", "0");
            DriverName = bundle.getString("DriverName", "0");
            EstimatedWait = bundle.getString("EstimatedWait", "0");

            driver_name.setText(DriverName);
            //If greater than 1
            if (Integer.parseInt(EstimatedWait) > 1){
                // code_estimated_wait is formatted with the number first and the unit word second.
                estimated_wait.setText(String.format(getResources().getString(R.string.code_estimated_wait), EstimatedWait, getResources().getString(R.string.code_minutes)));
            }
            else if (Integer.parseInt(EstimatedWait) == 1){
                estimated_wait.setText(String.format(getResources().getString(R.string.code_estimated_wait), EstimatedWait, getResources().getString(R.string.code_minute)));
            }
            //If less than a minute
            else{
                estimated_wait.setText(getResources().getString(R.string.code_estimated_wait_under_minute));
            }

            //Load the driver's avatar
            String cUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Same avatar path as the arrived screen: the API base followed by /images/users/user_
            // plus the driver ID and .png.
            String cUrl2 = cUrl + "/images/users/user_" + DriverID + ".png";

            new MyFragment.DownloadImageTask(driver_avatar)
                    .execute(cUrl2);
        }

        View btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //This code runs on button cancel click
                cancelCall(CustomerCallID);
            }

        });

        View btn_accept = view.findViewById(R.id.btn_accept);
        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //This code runs on button accept click
                acceptCall(CustomerCallID);
            }

        });

        return view;
    }

    /**
     * Unlike DriverArrivedActivity.cancelCall, no confirmation dialog or analytics event comes
     * before the request.
     */
    public void cancelCall(final String CustomerCallID)
    {
        //This code runs on button cancel click
        if (isNetworkAvailable()) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String cUrl = api_url + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject jsonBody  = new JSONObject();

            try {
                jsonBody.put("status", "4");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }


            final JsonObjectRequest vRequest = new JsonObjectRequest(Request.Method.POST, cUrl, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The dialog is dismissed on both the success and the error path. A screen
                    // left meanwhile goes no further.
                    progress.dismiss();
                    if (!isAdded()) return;

                    try {
                        // Any count other than "0" means success, e.g. 1; a count of 0 or a reply
                        // without count leaves the customer on this screen.
                        if(!response.getString("count").toString().equals("0")) {

                            SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = user_settings.edit();
                            // Both stored values are set to "0", the same reset the arrived screen
                            // performs on cancel.
                            editor.putString("CustomerCallID", "0");

                            editor.putString("response_value", "0");
                            editor.apply();

                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            MapActivity mapfragment = new MapActivity();
                            fragT.replace(R.id.content_fragment, mapfragment);
                            // commitAllowingStateLoss avoids the exception commit would throw if
                            // the response arrives after the activity state was saved.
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
                    // Credentials are read from secure storage at send time and sent as Basic
                    // auth; these headers match those of the accept request below.
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String credentials = api_username + ":" + api_password;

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
            queue.add(vRequest);
        }
    }

    //This code runs on button accept click
    public void acceptCall(final String CustomerCallID)
    {
        if (isNetworkAvailable()) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String cUrl = api_url + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject jsonBody  = new JSONObject();

            try {
                // Status "2" is the only difference from the cancel body.
                jsonBody.put("status", "2");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }


            final JsonObjectRequest vRequest = new JsonObjectRequest(Request.Method.POST, cUrl, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    if (!isAdded()) return;

                    try {
                        // On success the reply must also carry a customer_calls array, whose first
                        // entry supplies the driver and trip fields.
                        if(!response.getString("count").toString().equals("0")) {

                            //Now show the driver approved screen
                            hideMenuItems();

                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            DriverApprovedActivity da_fragment = new DriverApprovedActivity();
                            Bundle bundle = new Bundle();
                            // The call ID comes from the field, not the reply; the accept button
                            // passes that same field, so the two match.
                            bundle.putString("CustomerCallID", DriverRespondedActivity.this.CustomerCallID);
                            // Each key is read from customer_calls[0]. A missing array, an empty
                            // one or a missing key throws JSONException, which is printed. No
                            // navigation happens then, because the transaction is committed only
                            // after all reads.
                            bundle.putString("DriverID", response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_id").toString());
                            bundle.putString("DriverName", response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_name").toString());
                            bundle.putString("DriverMobile", response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_mobile").toString());
                            bundle.putString("EstimatedArrival", response.getJSONArray("customer_calls").getJSONObject(0).getString("estimated_arrival").toString());
                            bundle.putString("StartAddress", response.getJSONArray("customer_calls").getJSONObject(0).getString("start_address").toString());
                            bundle.putString("EndAddress", response.getJSONArray("customer_calls").getJSONObject(0).getString("end_address").toString());
                            bundle.putString("NeedHelp", response.getJSONArray("customer_calls").getJSONObject(0).getString("help").toString());
                            // getString turns numbers into text, so numeric values such as the
                            // cost arrive as strings in the bundle.
                            bundle.putString("EstimatedCost", response.getJSONArray("customer_calls").getJSONObject(0).getString("estimated_cost").toString());
                            da_fragment.setArguments(bundle);
                            fragT.replace(R.id.content_fragment, da_fragment);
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
                    // On an HTTP or network error the dialog closes and the screen stays, with
                    // only a stack trace printed.
                    error.printStackTrace();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String credentials = api_username + ":" + api_password;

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
            queue.add(vRequest);
        }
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
     * Same check as the arrived screen: true only when an active network exists and is connected.
     */
    @Override
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return  (networkInfo != null && networkInfo.isConnected());
    }

}
