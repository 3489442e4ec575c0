/*
 * Form for adding or editing one saved customer location: a label field, coordinates chosen in
 * MapPickerActivity and returned through onActivityResult under request code 4455, and a save
 * button. A non-null arguments bundle switches the form to edit mode and seeds the label,
 * coordinates and location id. Saving POSTs a JSON body to the add or edit endpoint under the
 * stored API URL, with Basic auth from SecurePreferences, through AppDelegate's request queue. A
 * reply whose count is not "0" returns to the locations list; failures show a dialog that a
 * Handler closes after two seconds, and onDestroy removes the pending close.
 */
package gr.cytaza.safebackhomecustomers;

import afu.org.checkerframework.checker.nullness.qual.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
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

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BeforeMapPickerActivity extends MyFragment {

    /**
     * Coordinates stay null until edit arguments or a map pick fill them, and save is refused
     * while either is null.
     */
    String NewLat = null;
    String NewLng = null;
    String Label;
    /**
     * Set only from edit arguments and appended to the edit URL.
     */
    String LocationID;
    /**
     * "1" means add and "0" means edit; only a non-null arguments bundle changes it.
     */
    String new_location = "1";
    /**
     * Hold the latest delayed dialog close; each failure replaces both, and onDestroy removes the
     * one left.
     */
    Handler handler;
    Runnable runnable;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.activity_before_map_picker, container, false);
        // Read at save time for the UserID.
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        final EditText location_label = (EditText) v.findViewById(R.id.label);

        final Bundle bundle = this.getArguments();

        //check if we come from edit location
        if (bundle!= null) {
            // Any non-null bundle counts as edit, even one without these keys, in which case the
            // coordinates and id become "0" and the label "-".
            this.new_location = "0";
            location_label.setText(bundle.getString("MyLocationLabel", "-"));
            this.NewLat = bundle.getString("MyLocationLat", "0");
            this.NewLng = bundle.getString("MyLocationLng", "0");
            this.LocationID = bundle.getString("MyLocationID", "0");
        }

        //pick location for edit or new location
        TextView pick_location = (TextView) v.findViewById(R.id.pick_location);
        pick_location.setOnClickListener(
                new TextView.OnClickListener(){
                    public void onClick(View v){

                        // In edit mode the picker gets the current coordinates, which may already
                        // come from a previous pick, but it gets the label from the arguments, not
                        // from the text field.
                        Intent i = new Intent(v.getContext(), MapPickerActivity.class);

                        if (bundle!= null) {
                            i.putExtra("MyLocationLat", NewLat);
                            i.putExtra("MyLocationLng", NewLng);
                            i.putExtra("MyLocationID", LocationID);
                            i.putExtra("MyLocationLabel", bundle.getString("MyLocationLabel", "-"));
                        }

                        // 4455 must match the check in onActivityResult, or the picked coordinates
                        // are dropped.
                        startActivityForResult(i, 4455);
                    }
                });

        //cancel editing location
        TextView rollback = (TextView) v.findViewById(R.id.cancel);
        rollback.setOnClickListener(
                new TextView.OnClickListener(){
                    public void onClick(View v){

                        // Cancel saves nothing and goes straight back to the locations list.
                        hideMenuItems();

                        FragmentManager MyManager = getFragmentManager();
                        FragmentTransaction trans = MyManager.beginTransaction();
                        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        trans.replace(R.id.content_fragment, new LocationsActivity());
                        trans.commit();

                    }
                });

        //save location either for new or for edit
        Button btn_save = (Button) v.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(
                new Button.OnClickListener(){
                    public void onClick(View v){

                        // The label is not trimmed, so a label made only of spaces passes; a new
                        // form saved before any map pick fails here because NewLat is still null.
                        if (NewLat!=null && NewLng!=null && location_label.getText()!= null && !location_label.getText().toString().isEmpty()) {
                            // UserID falls back to "0" when it is not stored, and that value is
                            // still sent.
                            String customer_id = SP.getString("UserID", "0");

                            // The mode flag, not the presence of a location id, picks the
                            // endpoint.
                            if (new_location.equals("1")) {
                                addNewLocation(customer_id, NewLat, NewLng, String.valueOf(location_label.getText()));
                            } else {
                                editLocation(customer_id, NewLat, NewLng, String.valueOf(location_label.getText()), LocationID);
                            }
                        } else {

                            // A missing coordinate or an empty label shows this dialog instead of
                            // sending any request.
                            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                            alertDialog.setTitle(getResources().getString(R.string.activity_location_fail));
                            alertDialog.setMessage(getResources().getString(R.string.activity_location_fail_text));
                            alertDialog.setIcon(R.drawable.map);
                            // The OK button only closes the dialog; the form keeps what was
                            // entered.
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {}
                                    });
                            alertDialog.show();
                        }
                    }
                });

        return v;
    }

    /**
     * Function to edit saved location when location is edited
     *
     * @param customer_id the ID of current user
     * @param Lat the Latitude of location to save
     * @param Lng the Longtitude of location to save
     * @param label the label of location
     * @param location_id the ID of location to edit
     */
    public void editLocation(String customer_id, String Lat, String Lng, String label, String location_id) {

        // Without a network nothing is sent and no message is shown.
        if (this.isNetworkAvailable()) {
            final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // The location id goes in the path, so id 17 posts to the stored base URL followed by
            // /api/customer_locations/edit/17.
            String api_url_total = api_url+"/api/customer_locations/edit/"+location_id;

            // All four values are sent as strings; the save handler only calls this with non-null
            // coordinates and label, and a JSONException is only printed, leaving the body partly
            // filled.
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("customer_id", customer_id.toString());
                jsonBody.put("lat", Lat.toString());
                jsonBody.put("lng", Lng.toString());
                jsonBody.put("label", label.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


            // The reply must be a JSON object; a reply that does not parse as one reaches the
            // error listener instead.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, api_url_total, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress dialog is dismissed in both the success and the error
                            // callback, so it never stays open. A form left meanwhile goes no
                            // further.
                            loading.dismiss();
                            if (!isAdded()) return;
                            try {
                                // getString also turns a numeric 0 into "0"; a count of "0" does
                                // nothing more and leaves the user on the form, while a missing
                                // count throws and shows the error dialog.
                                if (!response.getString("count").toString().equals("0")) {

                                    hideMenuItems();

                                    FragmentManager MyManager = getFragmentManager();
                                    FragmentTransaction trans = MyManager.beginTransaction();
                                    trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    trans.replace(R.id.content_fragment, new LocationsActivity());
                                    // commitAllowingStateLoss lets the replace go through even if
                                    // the reply arrives after the activity saved its state, where
                                    // commit would throw.
                                    trans.commitAllowingStateLoss();
                                }
                            } catch (JSONException e) {

                                // getActivity is non-null here because isAdded was checked above.
                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getResources().getString(R.string.activity_location_fail));
                                alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                                alertDialog.setIcon(R.drawable.map);
                                alertDialog.show();

                                // A new Handler replaces any earlier one, so onDestroy can remove
                                // only the latest close.
                                handler = new Handler();
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();

                                    }
                                };

                                // The failure dialog has no button and closes itself after 2000
                                // ms.
                                handler.postDelayed(runnable, 2000);

                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            loading.dismiss();
                            // Same guard as on success: a failure that arrives after the fragment
                            // left shows nothing.
                            if (!isAdded()) return;
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.activity_location_fail));
                            alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                            alertDialog.setIcon(R.drawable.map);
                            // Network errors, HTTP error codes and unparseable replies all end
                            // here with the same message.
                            alertDialog.show();

                            handler = new Handler();
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            };

                            handler.postDelayed(runnable, 2000);

                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String creds = api_username + ":" + api_password;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            // Each save goes through the app's one queue.
            RequestQueue requestQueue = AppDelegate.getRequestQueue();
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Function to add saved location when location is new
     *
     * @param customer_id the ID of current user
     * @param Lat the Latitude of location to add
     * @param Lng the Longtitude of location to add
     * @param label the label of new location
     */
    public void addNewLocation(String customer_id, String Lat, String Lng, String label) {

        // Same flow as editLocation, except that no location id is sent and the path has none;
        // without a network nothing happens.
        if (this.isNetworkAvailable()) {

            final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String api_url_total = api_url+"/api/customer_locations/add";

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("customer_id", customer_id.toString());
                jsonBody.put("lat", Lat.toString());
                jsonBody.put("lng", Lng.toString());
                jsonBody.put("label", label.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, api_url_total, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Closed first so it never stays open, even when the fragment has
                            // already left.
                            loading.dismiss();
                            if (!isAdded()) return;
                            try {
                                // A count other than "0" counts as success, exactly as in
                                // editLocation.
                                if (!response.getString("count").toString().equals("0")) {

                                    hideMenuItems();

                                    FragmentManager MyManager = getFragmentManager();
                                    FragmentTransaction trans = MyManager.beginTransaction();
                                    trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    trans.replace(R.id.content_fragment, new LocationsActivity());
                                    trans.commitAllowingStateLoss();
                                }
                            } catch (JSONException e) {

                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getResources().getString(R.string.activity_location_fail));
                                alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                                alertDialog.setIcon(R.drawable.map);
                                alertDialog.show();

                                // Replaces the shared handler and runnable so that onDestroy can
                                // cancel this close.
                                handler = new Handler();
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                };

                                handler.postDelayed(runnable, 2000);


                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            loading.dismiss();
                            // If the fragment is gone, only the progress dialog is closed.
                            if (!isAdded()) return;
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.activity_location_fail));
                            alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                            alertDialog.setIcon(R.drawable.map);
                            alertDialog.show();

                            handler = new Handler();
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            };

                            handler.postDelayed(runnable, 2000);

                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String creds = api_username + ":" + api_password;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            // Uses the same shared queue as the edit request.
            RequestQueue requestQueue = AppDelegate.getRequestQueue();
            requestQueue.add(jsonObjectRequest);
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
        // handler is null until a failure dialog has been shown, so removeCallbacks then throws
        // NullPointerException, which the catch absorbs; otherwise the pending close is dropped.
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only an OK result for request 4455 updates the coordinates; a cancelled pick keeps the
        // earlier values.
        if(requestCode == 4455) {
            if(resultCode == Activity.RESULT_OK) {
                // Absent extras give null, which the save check then rejects.
                NewLat = data.getStringExtra("NewLat");
                NewLng = data.getStringExtra("NewLng");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }//onActivityResult
}
