/*
 * A screen that lists the logged-in customer's completed payments. It POSTs the stored user id to
 * the payment endpoint with Basic auth. A response with a non-zero count is saved in shared
 * preferences under PaymentsTable, and showPayments then parses that saved copy into Payments
 * objects for the list. The preference entry is only a hand-off between the two methods:
 * showPayments removes it every time. If the device is offline, a blocking alert sends the user
 * back to the map, but the request is still issued.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsActivity extends MyFragment {

    /**
     * Never cleared, so a second showPayments call on the same instance adds to the rows already
     * there.
     */
    List<Payments> payments = new ArrayList<>();
    /**
     * Holds the most recently parsed payments table.
     */
    JSONObject payments_json;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_payments, container, false);

        // The alert cannot be cancelled, so its OK button is the only way out, and that button
        // replaces this screen with the map.
        if(!isNetworkAvailable()){
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new MapActivity());
                    transaction.commit();
                }
            });

            AlertDialog alertDialog = alert.create(); //Create AlertDialog
            alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
            alertDialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_payments));
            alertDialog.setIcon(R.drawable.nowifi);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        // Falls back to "0" when no user id has been stored.
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
        getPayments(v_Incl, UserID);

        return v_Incl;
    }

    /**
     * Opens its own progress dialog and queues a Basic-auth POST. The success listener saves the
     * response and then calls showPayments on the same view.
     */
    public void getPayments(final View v, final String UserID){
        final ProgressDialog progress = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        // The endpoint path is appended to the base URL kept in secure storage.
        API_URL = API_URL + "/api/payment";

        JSONObject post_data = new JSONObject();
        try {
            post_data.put("customer_id", UserID);
            // Sent as the string "1", next to the customer id.
            post_data.put("completed", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, API_URL, post_data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is closed before the isAdded check, so it still closes if the
                        // screen was left while the request ran.
                        progress.dismiss();
                        // A screen left meanwhile shows nothing.
                        if (!isAdded()) return;
                        try {
                            // count is compared as a string. For "0" nothing is stored, so
                            // showPayments reads its default "0". new JSONObject("0") then throws,
                            // the exception is caught, and no adapter is set.
                            if(!(response.getString("count").toString().equals("0"))){
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PaymentsActivity.this.getContext());
                                SharedPreferences.Editor prefsEditor = settings.edit();
                                // apply updates the in-memory preferences at once, so
                                // showPayments, which runs right after, already sees the value.
                                prefsEditor.putString("PaymentsTable", response.toString());
                                prefsEditor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showPayments(v);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure is only logged after the dialog closes, and the list stays empty.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                String auth = "Basic "
                        + Base64.encodeToString((SecurePreferences.getStringValue(PaymentsActivity.this.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(PaymentsActivity.this.getContext(), "api_password", "")).getBytes(),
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

    /**
     * Parses the saved table into the payments list, binds a new adapter to the ListView, and
     * always deletes the saved table afterwards.
     */
    public void showPayments(View v) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PaymentsActivity.this.getContext());
        String PaymentsTable = settings.getString("PaymentsTable", "0");

        try {
            payments_json = new JSONObject(PaymentsTable);
            // The loop bound comes from the "count" string, not from the array length. With count
            // "2" it reads entries 0 and 1. If count is larger than the array, getJSONObject
            // throws, and the catch skips binding the list.
            for(int i=0;i<Integer.parseInt(payments_json.getString("count"));i++){
                String payment_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("id");
                String payment_date = payments_json.getJSONArray("payments").getJSONObject(i).getString("created_at");
                String payment_order = payments_json.getJSONArray("payments").getJSONObject(i).getString("order_id");
                String payment_amount = payments_json.getJSONArray("payments").getJSONObject(i).getString("amount");
                String payment_transaction = payments_json.getJSONArray("payments").getJSONObject(i).getString("transaction_id");

                // Each entry keeps its fields as strings, including the amount in hundredths.
                Payments myPayments = new Payments(payment_id, payment_date, payment_order, payment_amount, payment_transaction);
                payments.add(myPayments);
            }

            ListView lstPayments = (ListView) v.findViewById(R.id.payments_list);
            // The adapter gets this same list object, so later additions to it reach the adapter
            // too.
            PaymentsAdapter adapter = new PaymentsAdapter(payments, PaymentsActivity.this);
            lstPayments.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not parsing worked, so the next visit depends on a fresh fetch. commit
        // writes the removal synchronously.
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.remove("PaymentsTable");
        prefsEditor.commit();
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
