/*
 * Fetches the signed-in customer's past calls and shows them as a list whose rows open a receipt.
 * onCreateView reads UserID from the default shared preferences and passes it, with the inflated
 * view, to getCalls. getCalls posts {"customer_id": ...} to the stored api_url plus
 * /api/customer_calls, with Basic auth headers, through the app-wide Volley queue. The response
 * callback fills the calls field and attaches a CallsAdapter over that same list. It also sets a
 * click handler that looks up the tapped call by row position in the list.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the customer's past calls from /api/customer_calls; a row opens its receipt.
 */
public class CallsActivity extends MyFragment {

    /**
     * Only getCalls' response callback adds to this list. The adapter and the row click handler
     * both read it, so a row's position is its index here.
     */
    List<Calls> calls = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_calls, container, false);

        // "0" is the fallback when no UserID has been stored, and it is sent unchanged as
        // customer_id.
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
        getCalls(v_Incl, UserID);

        return v_Incl;
    }

    public void getCalls(final View v, final String UserID){
        // Both the success and the error callback dismiss this dialog, so it stays up until Volley
        // answers either way.
        final ProgressDialog progress = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        API_URL = API_URL + "/api/customer_calls";

        JSONObject post_data = new JSONObject();
        try {
            post_data.put("customer_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, API_URL, post_data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            // optJSONArray gives null when the key is missing or not an array. The
                            // loop's null check then adds nothing, and an empty list is still
                            // shown.
                            JSONArray customer_calls = response.optJSONArray("customer_calls");
                            for(int i=0;customer_calls!=null && i<customer_calls.length();i++){
                                JSONObject c = customer_calls.getJSONObject(i);
                                // Every field is read with getString, so a call missing any of
                                // these keys throws and ends the loop. Calls added before that
                                // entry stay in the list and are displayed.
                                calls.add(new Calls(c.getString("id"), c.getString("driver_name"), c.getString("created_at"), c.getString("help"), c.getString("cost"), c.getString("duration"), c.getString("distance"), c.getString("has_parking"), c.getString("status"), c.getString("parking_lat"), c.getString("parking_lng"), c.getString("start_address"), c.getString("start_lat"), c.getString("start_lng"), c.getString("end_address"), c.getString("end_lat"), c.getString("end_lng"), c.getString("polyline")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ListView lstCalls = (ListView) v.findViewById(R.id.calls_list);
                        // This runs after the try block, so the list is shown even when parsing
                        // stopped partway.
                        lstCalls.setAdapter(new CallsAdapter(calls, CallsActivity.this));
                        lstCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                hideMenuItems();

                                ReceiptActivity fragment = new ReceiptActivity();
                                Bundle args = new Bundle();
                                // The position indexes the calls list directly. For example,
                                // tapping the third row passes calls.get(2)'s id as
                                // CustomerCallID.
                                args.putString("CustomerCallID", calls.get(position).getID());
                                fragment.setArguments(args);

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                // The first pair animates this replace, and the pop pair animates
                                // the reverse.
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                transaction.replace(R.id.content_fragment, fragment);
                                transaction.commit();
                            }
                        });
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
                Map<String, String> params = new HashMap<String, String>();

                // The header is "Basic " plus the Base64 of "username:password" read from
                // SecurePreferences on each call. NO_WRAP keeps a line break out of the header
                // value.
                String auth = "Basic "
                        + Base64.encodeToString((SecurePreferences.getStringValue(CallsActivity.this.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(CallsActivity.this.getContext(), "api_password", "")).getBytes(),
                        Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }
        };
        // The app-wide queue created in AppDelegate.onCreate.
        RequestQueue requestQueue = AppDelegate.getRequestQueue();
        requestQueue.add(jsonObjReq);
    }
}
