/*
 * Lists saved customer locations as rows of label and coordinates, each with three actions. Select
 * opens the map fragment on that location, edit opens the location picker fragment with the
 * location and its ID, and delete asks for confirmation before deleteLocation sends an
 * authenticated request through the app-wide Volley queue. A delete response with a non-zero count
 * rebuilds the locations list fragment, and a failure shows an alert that closes itself after two
 * seconds. The owning fragment supplies the fragment manager for every navigation and is checked
 * with isAdded before any response touches the UI.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocationsAdapter extends BaseAdapter {
    /**
     * The constructor replaces this default with the caller's list. The adapter keeps a reference
     * to that list, not a copy, so rows show whatever it holds when the view refreshes.
     */
    private List<Locations> locations = new ArrayList<>();
    /**
     * The owning list fragment, used for its fragment manager and to check that it is still
     * attached when a delete response arrives.
     */
    private LocationsActivity activity;

    public LocationsAdapter(List<Locations> locations, LocationsActivity activity) {
        this.locations = locations;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return locations.size();
    }
    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id refers to a different location once the list
        // changes order or size.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.locations_adapter_item, parent, false);
        // Final so the click listeners below capture the location shown in this row rather than a
        // later position.
        final Locations item = locations.get(position);

        TextView label = (TextView)result.findViewById(R.id.label);
        label.setText(item.getLabel());
        TextView lat = (TextView)result.findViewById(R.id.lat);
        // The latitude text carries a trailing ", " so the two views read as a coordinate pair,
        // e.g. "37.98, " followed by "23.72".
        lat.setText(item.getLat() + ", ");
        TextView lng = (TextView)result.findViewById(R.id.lng);
        lng.setText(item.getLng());

        ImageView select = (ImageView)result.findViewById(R.id.select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content area with the map fragment and passes the location's label,
                // latitude and longitude as strings. The custom animations also play when the
                // transaction is popped.
                FragmentManager FragManager = activity.getFragmentManager();
                FragmentTransaction FragTransaction = FragManager.beginTransaction();
                FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                MapActivity fragment = new MapActivity();
                Bundle bundle = new Bundle();
                bundle.putString("MyLocationLabel", item.getLabel());
                bundle.putString("MyLocationLat", item.getLat());
                bundle.putString("MyLocationLng", item.getLng());
                fragment.setArguments(bundle);
                FragTransaction.replace(R.id.content_fragment, fragment);
                FragTransaction.commit();
            }
        });

        ImageView edit = (ImageView)result.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager FragManager = activity.getFragmentManager();
                FragmentTransaction FragTransaction = FragManager.beginTransaction();
                FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Same hand-off as select, but to the picker fragment, with the location ID added
                // under MyLocationID.
                BeforeMapPickerActivity fragment = new BeforeMapPickerActivity();
                Bundle bundle = new Bundle();
                bundle.putString("MyLocationLabel", item.getLabel());
                bundle.putString("MyLocationLat", item.getLat());
                bundle.putString("MyLocationLng", item.getLng());
                bundle.putString("MyLocationID", item.getID());
                fragment.setArguments(bundle);
                FragTransaction.replace(R.id.content_fragment, fragment);
                FragTransaction.commit();
            }
        });

        ImageView delete = (ImageView)result.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the row's context. The positive button starts the
                // request, and the negative button's empty listener just lets the dialog close,
                // since AlertDialog buttons dismiss it by default.
                final AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                alert.setTitle(result.getResources().getString(R.string.activity_delete));
                alert.setMessage(result.getResources().getString(R.string.activity_sure_to_delete));
                alert.setIcon(R.drawable.delete);
                alert.setButton(AlertDialog.BUTTON_POSITIVE, result.getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
						deleteLocation(result, item.getID());
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, result.getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alert.show();
            }
        });

        return result;
    }

    /**
     * Sends GET {api_url}/api/customer_locations/delete/{id} and shows a progress spinner until
     * either callback runs; for id "42" the path ends in /delete/42. The result view is used only
     * for its context and resources.
     */
    public void deleteLocation(View result, String id) {
        final ProgressDialog progress = ProgressDialog.show(result.getContext(), result.getResources().getString(R.string.code_loading), result.getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/customer_locations/delete/" + id;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // The spinner is dismissed before the attachment check so it never stays on screen
                // after the fragment has gone. Once the fragment is detached, its fragment manager
                // must not be used.
                if (!activity.isAdded()) return;
                try {
                    // A "count" other than "0" means a row was deleted, and the list is rebuilt
                    // from a fresh LocationsActivity. A count of "0" leaves the screen as it is,
                    // and a missing count throws and lands in the catch below.
                    if (!response.getString("count").toString().equals("0")) {
                        // GO INTO LOCATIONS
                        FragmentManager FragManager = activity.getFragmentManager();
                        FragmentTransaction FragTransaction = FragManager.beginTransaction();
                        FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        LocationsActivity fragment = new LocationsActivity();
                        FragTransaction.replace(R.id.content_fragment, fragment);
                        // The response can arrive after the host has saved its state, where
                        // commit() would throw IllegalStateException. commitAllowingStateLoss lets
                        // the navigation go ahead, at the risk of it being lost on restore.
                        FragTransaction.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    final AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                    alert.setTitle(result.getResources().getString(R.string.code_delete_failure));
                    alert.setMessage(result.getResources().getString(R.string.code_please_try_again));
                    alert.setIcon(R.drawable.user_not_found);
                    alert.show();
                    // Volley delivers callbacks on the main thread, so this Handler posts to the
                    // main looper and closes the alert 2000 ms later.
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
                // Network failures and HTTP error statuses both arrive here and get the same
                // two-second failure alert as a malformed response.
                progress.dismiss();
                if (!activity.isAdded()) return;
                final AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                alert.setTitle(result.getResources().getString(R.string.code_delete_failure));
                alert.setMessage(result.getResources().getString(R.string.code_please_try_again));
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
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String auth = SecurePreferences.getStringValue(result.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(result.getContext(), "api_password", "");
                String auth_enc = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth_enc);
                return headers;
            }
        };
        // Each delete goes through the app's one Volley queue.
        RequestQueue queue = AppDelegate.getRequestQueue();
        queue.add(jsonObjectRequest);
    }
}
