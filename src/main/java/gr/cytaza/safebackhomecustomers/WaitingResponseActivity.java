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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown while the customer's call waits for a driver. Cancelling returns to the map; a
 * matching "driver-responded" event moves to the driver-responded screen.
 */
public class WaitingResponseActivity extends MyFragment {
    Pusher pusher;
    Channel channel;
    String CustomerCallIDtoCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  inflater.inflate(R.layout.activity_waiting_response, container, false);

        Bundle bundle = getArguments();
        if (bundle!=null) {
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
        }

        View btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //This code runs on button cancel click
                cancelCall(CustomerCallIDtoCheck);
            }
        });

        //============= PUSHER SECTION START ==============//
        PusherOptions options;

        options = new PusherOptions();
        options.setCluster("eu");

        pusher = new Pusher("YOUR_PUSHER_APP_KEY",options);
        pusher.connect();

        channel = pusher.subscribe("events");

        channel.bind("driver-responded", new SubscriptionEventListener() {
            @Override
            public void  onEvent(String channelName, final String eventName, final String data) {
                try {
                    JSONObject dataJSON = new JSONObject(data);
                    JSONObject DriverInfo = dataJSON.getJSONObject("driver");
                    JSONObject CustomerCallInfo  = dataJSON.getJSONObject("customer_call");

                    final String DriverID       = DriverInfo.getString("id");
                    final String DriverName     = DriverInfo.getString("firstname") + " " + DriverInfo.getString("lastname");
                    final String CustomerCallID = CustomerCallInfo.getString("id");
                    final String EstimatedWait  = CustomerCallInfo.getString("estimated_wait");
                    if (CustomerCallID.equals(CustomerCallIDtoCheck)) {
                        //A driver responded to this call
                        try {
                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            DriverRespondedActivity dr_fragment = new DriverRespondedActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", CustomerCallID);
                            bundle.putString("DriverID", DriverID);
                            bundle.putString("DriverName", DriverName);
                            bundle.putString("EstimatedWait", EstimatedWait);
                            dr_fragment.setArguments(bundle);
                            fragT.replace(R.id.content_fragment, dr_fragment);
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

        return view;
    }

    /**
     * Asks the server to set the call to status "4". On a nonzero "count" it clears the stored
     * call and returns to the map. Offline, nothing is sent and the user sees nothing.
     */
    public void cancelCall(final String CustomerCallID)
    {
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
                    progress.dismiss();
                    try {
                        if(!response.getString("count").toString().equals("0")) {
                            SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = user_settings.edit();
                            editor.putString("CustomerCallID", "0");
                            editor.putString("response_value", "0");
                            editor.apply();

                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            MapActivity mapfragment = new MapActivity();
                            fragT.replace(R.id.content_fragment, mapfragment);
                            fragT.commit();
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
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.add(vRequest);
        }
    }

    @Override
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return  (networkInfo != null && networkInfo.isConnected());
    }

}
