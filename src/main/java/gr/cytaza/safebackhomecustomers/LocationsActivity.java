/*
 * Shows the customer's saved locations, with a button to add one. onCreateView wires the add
 * button to replace this fragment with a new BeforeMapPickerActivity, then passes the view and the
 * stored UserID to getLocations. That method posts customer_id to /api/customer_locations through
 * the shared Volley queue, with Basic auth headers built from SecurePreferences. The response
 * fills the locations field and attaches a LocationsAdapter over it. No row click handler is set
 * here.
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
import android.widget.Button;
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
 * Lists the customer's saved locations from /api/customer_locations; the add button opens an empty
 * BeforeMapPickerActivity.
 */
public class LocationsActivity extends MyFragment {

    /**
     * Only the response callback adds to this list, and the adapter reads the same list.
     */
    List<Locations> locations = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_locations, container, false);

        Button btn_add_location = (Button) v_Incl.findViewById(R.id.btn_add_location);
        btn_add_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenuItems();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // The transaction is not added to the back stack, and the new picker starts with
                // no arguments.
                transaction.replace(R.id.content_fragment, new BeforeMapPickerActivity());
                transaction.commit();
            }
        });

        // "0" is the fallback when no UserID has been stored, and it is sent as customer_id.
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
        getLocations(v_Incl, UserID);

        return v_Incl;
    }

    public void getLocations(final View v, final String UserID){
        // Both the success and the error callback dismiss this dialog.
        final ProgressDialog progress = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        API_URL = API_URL + "/api/customer_locations";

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
                            // A missing or non-array key gives null. The loop then adds nothing,
                            // and an empty list is shown.
                            JSONArray customer_locations = response.optJSONArray("customer_locations");
                            for(int i=0;customer_locations!=null && i<customer_locations.length();i++){
                                JSONObject l = customer_locations.getJSONObject(i);
                                // Each field is read with getString, so an entry missing a key
                                // throws and ends the loop. Entries added before it are kept and
                                // shown.
                                locations.add(new Locations(l.getString("id"), l.getString("label"), l.getString("lat"), l.getString("lng")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ListView lstLocations = (ListView) v.findViewById(R.id.locations_list);
                        // This runs after the try block, so the adapter is attached even after a
                        // parse failure.
                        lstLocations.setAdapter(new LocationsAdapter(locations, LocationsActivity.this));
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

                // "Basic " plus the Base64 of "username:password" from SecurePreferences. NO_WRAP
                // keeps the value on one line.
                String auth = "Basic "
                        + Base64.encodeToString((SecurePreferences.getStringValue(LocationsActivity.this.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(LocationsActivity.this.getContext(), "api_password", "")).getBytes(),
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
