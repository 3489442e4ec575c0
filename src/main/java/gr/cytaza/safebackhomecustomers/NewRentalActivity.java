/*
 * Screen that lists the available lockers. It requests them from the API as soon as its view is
 * created, builds a Lockers object from the id, label and tag of each entry, and hands the list to
 * LockersAdapter together with this fragment.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the lockers from /api/lockers through LockersAdapter, which stores the one tapped.
 */
public class NewRentalActivity extends MyFragment {

    /**
     * Each response appends to this list without clearing it first. A new fragment instance starts
     * empty.
     */
    List<Lockers> lockers = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_new_rental, container, false);
        // The request starts before the view is returned, so the list is filled in later, when the
        // response arrives.
        getLockers(v_Incl);
        return v_Incl;
    }

    public void getLockers(final View v){
        // The dialog stays up until one of the two callbacks dismisses it.
        final ProgressDialog progress = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        API_URL = API_URL + "/api/lockers";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            JSONArray lockers_json = response.optJSONArray("lockers");
                            // The null check sits in the loop condition, so a missing or non-array
                            // "lockers" field runs no iterations and leaves the list empty.
                            for(int i=0;lockers_json!=null && i<lockers_json.length();i++){
                                JSONObject l = lockers_json.getJSONObject(i);
                                // getString throws on a missing field, which ends the loop.
                                // Lockers added before that entry are kept and still shown.
                                lockers.add(new Lockers(l.getString("id"), l.getString("label"), l.getString("tag")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ListView lstLockers = (ListView) v.findViewById(R.id.lockers_list);
                        // The adapter is set even after a parse error, showing whatever was added.
                        // The error path sets no adapter at all.
                        lstLockers.setAdapter(new LockersAdapter(lockers, NewRentalActivity.this));
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // On failure the dialog closes and the list stays without an adapter, so nothing
                // is shown.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Credentials are read when Volley builds the headers, joined as username:password
                // and Base64-encoded without line wrapping for Basic auth.
                String auth = "Basic "
                        + Base64.encodeToString((SecurePreferences.getStringValue(NewRentalActivity.this.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(NewRentalActivity.this.getContext(), "api_password", "")).getBytes(),
                        Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }
        };
        RequestQueue requestQueue = AppDelegate.getRequestQueue();
        requestQueue.add(jsonObjReq);
    }
}
