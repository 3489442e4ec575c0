/*
 * A ride receipt screen. Its back button returns to the calls list. When arguments are present, it
 * reads the call id and fetches that call with a Basic-auth GET. The first record of the reply
 * fills date, from, to, duration, driver and cost, each formatted through a string resource. The
 * text views are found once and passed into getCallData as finals so that the response callback
 * can fill them.
 */
package gr.cytaza.safebackhomecustomers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import org.json.JSONObject;

public class ReceiptActivity extends MyFragment {
    /**
     * Empty until arguments supply an id, and "0" when the arguments carry none.
     */
    String customerCallID = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_receipt, container, false);

        Button btn_go_back = v_Incl.findViewById(R.id.btn_go_back);

        btn_go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu items are hidden before this screen is replaced by the calls list.
                hideMenuItems();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new CallsActivity());
                transaction.commit();
            }
        });

        TextView textdate = (TextView)v_Incl.findViewById(R.id.textdate);
        TextView from = (TextView)v_Incl.findViewById(R.id.from);
        TextView to = (TextView)v_Incl.findViewById(R.id.to);
        TextView duration = (TextView)v_Incl.findViewById(R.id.duration);
        TextView driver = (TextView)v_Incl.findViewById(R.id.driver);
        TextView cost = (TextView)v_Incl.findViewById(R.id.cost);

        Bundle args = getArguments();
        // With no arguments, no request is made and the fields keep their layout text.
        if (args != null) {
            customerCallID = args.getString("CustomerCallID", "0");
            Log.wtf("MY LOG", "customerCallID: " + customerCallID);
            getCallData(customerCallID, v_Incl, textdate, from, to, duration, driver, cost);
        }

        return v_Incl;
    }

    /**
     * Queues a GET for one call. The view is passed only for its context, which is needed to turn
     * the duration into text.
     */
    public void getCallData(String CallID, View v, final TextView _textdate, final TextView _from, final TextView _to, final TextView _duration, final TextView _driver, final TextView _cost) {
        String API_URL = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        // The call id becomes the last path segment of the URL.
        API_URL = API_URL + "/api/customer_calls/"+CallID;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A receipt left meanwhile shows nothing.
                        if (!isAdded()) return;
                        try {

                            Log.wtf("MY LOG", "Response: " + response.toString());
                            // With count "0" the listener changes nothing on screen. Only the
                            // first element of customer_calls is ever used.
                            if(!(response.getString("count").toString().equals("0"))){
                                Log.wtf("MY LOG", "created_at: " + response.getJSONArray("customer_calls").getJSONObject(0).getString("created_at"));
                                String created_at = response.getJSONArray("customer_calls").getJSONObject(0).getString("created_at");
                                _textdate.setText(created_at);

                                String start_address = response.getJSONArray("customer_calls").getJSONObject(0).getString("start_address");
                                // Only the text before the first comma is shown, so "street, city"
                                // shows as "street".
                                _from.setText(String.format(ReceiptActivity.this.getResources().getString(R.string.activity_receipt_from), start_address.split("\\,")[0]));
                                String end_address = response.getJSONArray("customer_calls").getJSONObject(0).getString("end_address");
                                _to.setText(String.format(ReceiptActivity.this.getResources().getString(R.string.activity_receipt_to), end_address.split("\\,")[0]));
                                String _durationString = response.getJSONArray("customer_calls").getJSONObject(0).getString("duration");
                                // A non-numeric duration throws here. The catch below then stops
                                // the filling, so date, from and to stay set while the remaining
                                // fields do not.
                                int durationInt = Integer.parseInt(_durationString);
                                String durationStringWithText = ApiHelper.DurationToText(v.getContext(), durationInt);
                                _duration.setText(String.format(ReceiptActivity.this.getResources().getString(R.string.activity_receipt_duration), durationStringWithText));
                                String _driverString = response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_name");
                                _driver.setText(String.format(ReceiptActivity.this.getResources().getString(R.string.activity_receipt_driver), _driverString));
                                String _costString = response.getJSONArray("customer_calls").getJSONObject(0).getString("cost");
                                Float _costValue = Float.parseFloat(_costString);
                                // Cost is in hundredths: "2350" becomes "23.50CHF", with the unit
                                // appended directly and no space.
                                String _costText = String.format("%.2f", (_costValue / 100f)) + "CHF";
                                _cost.setText(String.format(ReceiptActivity.this.getResources().getString(R.string.activity_receipt_cost), _costText));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures are only logged, and the receipt keeps its layout
                // text.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                String auth = "Basic "
                        + Base64.encodeToString((SecurePreferences.getStringValue(ReceiptActivity.this.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(ReceiptActivity.this.getContext(), "api_password", "")).getBytes(),
                        Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }
        };
        // Each call goes through the app's one request queue.
        RequestQueue requestQueue = AppDelegate.getRequestQueue();
        requestQueue.add(jsonObjReq);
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

    //Checks if we have internet connection
    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
