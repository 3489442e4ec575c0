/*
 * Lets the customer pick a trip destination on a map, fetch a price estimate from the server and
 * send a ride request. On creation it resets the stored status keys, polls shared preferences for
 * a device position to centre the camera, and polls response_value and response_value_sub so that
 * an open call replaces this screen with a waiting, driver or trip fragment. A destination comes
 * from the MoveMarker activity through onActivityResult, or from fragment arguments through
 * goToMyLocation. Either way it goes through getEstimations, which fills the address, polyline and
 * Estimated* fields that the call button later posts. Coupon fields returned by CouponActivity
 * change the displayed price and add coupon_id to the request, and onMapReady draws the stored
 * geofences as one polygon per station.
 */
package gr.cytaza.safebackhomecustomers;

import afu.org.checkerframework.checker.nullness.qual.Nullable;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.PolyUtil;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MyFragment implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, and only when fine location permission is granted;
     * myInitialPosition and getEstimations use it inside try blocks, so a call made before the map
     * is ready is caught and logged.
     */
    GoogleMap map;
    /**
     * onDestroy removes runnable from handler inside a try, so a null pair there is only logged
     * and the rest of onDestroy still runs.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Copied from shared preferences on each getMapStatus pass: "0" keeps polling, "32" lets
     * response_value_sub pick a call screen, and any other value shows the banner and keeps
     * polling.
     */
    String response_value = "0";
    /**
     * When response_value is "32": "321" opens WaitingResponseActivity, "322"
     * DriverApprovedActivity, "323" DriverArrivedActivity and "324" TripStrartedActivity.
     */
    String response_value_sub = "0";
    /**
     * Coordinates are held as strings, with "0" meaning unset; EndLat and EndLng start at "0", so
     * the call button refuses until a destination has been chosen.
     */
    String MyLat, MyLng, EndLat = "0", EndLng = "0";
    LocationListener locationListenerGps, locationListenerNetwork;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Marker marker;
    /**
     * "1" lets a pending myInitialPosition run move the camera once; that run sets it back to "0"
     * after animating.
     */
    String initial_position = "0";
    int getMyLocation = 1;
    /**
     * 1 while the status poll is active; set to 0 when a call fragment is opened or in onDestroy,
     * which ends the 500 ms loop in getMapStatus and stops onMapReady from using fragment
     * arguments.
     */
    int getMapStatus = 1;
    /**
     * Filled from the estimate response and sent unchanged in the call request, so they always
     * describe the last estimated route.
     */
    String MyAddress,EndAddress,PolylineData;
    /**
     * Set from the "estimations" object with getInt; cost is shown divided by 100 and distance
     * divided by 1000 in kilometres, and a null EstimatedCost means there is no usable estimate.
     */
    Integer EstimatedCost, EstimatedDistance, EstimatedDuration;
    /**
     * Either 0 or 1, flipped by the help switch and sent as the help flag in both the estimate and
     * the call request.
     */
    int help = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private GoogleApiClient mClient;
    PlacesFieldSelector fieldSelector;
    int PLACE_PICKER_REQUEST;
    int NEW_PLACE_PICKER_REQUEST = 12345;
    /**
     * "0" in coupon_id means no coupon is applied; all three are filled from the CouponActivity
     * result and reset to "0" by the cancel button.
     */
    String coupon_id = "0";
    String coupon_discount = "0";
    String coupon_code = "0";
    /**
     * Each successful estimate appends two points to it, start then end.
     */
    ArrayList markerPoints = new ArrayList<>();

    /**
     * Parsed in onMapReady from the "Geofences" preference and read while building the station
     * polygons.
     */
    JSONObject geofences_json;
    /**
     * Read from preferences when the view is created; the call success handler uses a local of the
     * same name.
     */
    String CustomerCallID;

    /* new calls activity */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout, resets the status keys, starts the position and status polls, asks
        // for the map asynchronously and wires every button; the listeners share this fragment's
        // coordinate, estimate and coupon fields.
        final View v = inflater.inflate(R.layout.activity_map, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        /* reset status */
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both status keys go back to "0" before getMapStatus first reads them, so the poll waits
        // for new values instead of acting at once on a status left from an earlier visit.
        SharedPreferences.Editor editor = SP.edit();
        editor.putString("response_value", "0");
        editor.putString("response_value_sub", "0");
        editor.apply();

        getGPSPermissions();

        //closed services alert
        ClosedServicesAlert(v);
        //my location
        MyLat = SP.getString("latitude", "0");
        MyLng = SP.getString("longitude", "0");
        final String LastMyLat = SP.getString("last_latitude", "0");
        final String LastMyLng = SP.getString("last_longitude", "0");
        // Runs at once on the main thread. If got_location is "1", the current coordinates are
        // used and the loop stops; otherwise stored last-known coordinates are used and checked
        // again every 2 s, or, with none stored, it retries every 1 s.
        final Handler gps_handler = new Handler();
        gps_handler.post(new Runnable() {
            public void run() {

                if (got_location.equals("1")) {
                    initial_position = "1";
                    MyLat = SP.getString("latitude", "0");
                    MyLng = SP.getString("longitude", "0");
                    myInitialPosition(getContext());
                }
                else {
                    if (!LastMyLat.equals("0") && !LastMyLng.equals("0")) {
                        MyLat = SP.getString("last_latitude", "0");
                        MyLng = SP.getString("last_longitude", "0");
                        myInitialPosition(getContext());
                        gps_handler.postDelayed(this, 2000);
                    }
                    else {
                        initial_position = "0";
                        gps_handler.postDelayed(this, 1000);
                    }
                }
            }
        });

        //get active call, if exists
        getCallsStatus(SP.getString("UserID", "0"));

        // "0" when no call id has been stored yet.
        CustomerCallID = SP.getString("CustomerCallID", "0");
        // Starts the status poll; its first pass runs synchronously here, so any exception from it
        // is caught to let the view still be built.
        try {
            getMapStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map arrives later through onMapReady, so map stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_support);
        mapFragment.getMapAsync(this);

        /* banner */
        LinearLayout banner = (LinearLayout) v.findViewById(R.id.banner);
        Button coupon_to_cancel = (Button) v.findViewById(R.id.coupon_to_cancel);
        // Clearing all three coupon fields to "0" and calling coupon_function restores the full
        // price display and removes coupon_id from the next request.
        coupon_to_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                coupon_id = "0";
                coupon_discount = "0";
                coupon_code = "0";
                coupon_function();
            }
        });

        /* destination input */
        final EditText destination = (EditText) v.findViewById(R.id.btn_select_destination);
        // Opens the destination picker; its result comes back to onActivityResult under request
        // code 2222.
        destination.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field stays disabled for 1.5 s, so a quick double tap cannot launch two
                // pickers.
                destination.setEnabled(false);
                //auto-enable button
                destination.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        destination.setEnabled(true);
                    }
                }, 1500);

                Intent intentToMoveGoogleMapFragment = new Intent(getActivity(), MoveMarker.class);
                startActivityForResult(intentToMoveGoogleMapFragment, 2222);

            }
        });

        /* select from saved locations */
        TextView my_locations = (TextView) v.findViewById(R.id.my_locations);
        // Swaps this fragment for the saved-locations list in the shared content container, hiding
        // menu items first.
        my_locations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideMenuItems();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setCustomAnimations(
                        R.anim.enter,
                        R.anim.exit,
                        R.anim.pop_enter,
                        R.anim.pop_exit
                );
                transaction.replace(R.id.content_fragment, new LocationsActivity());
                transaction.commit();

            }
        });

        /* add coupon */
        TextView use_coupon = (TextView) v.findViewById(R.id.use_coupon);
        // Opens the coupon picker, with result code 9911, only while no coupon is applied; to
        // change a coupon it must first be cancelled.
        use_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (coupon_id.equals("0")) {
                    Intent CouponIntent = new Intent(v.getContext(), CouponActivity.class);
                    startActivityForResult(CouponIntent, 9911);
                }
            }
        });

        /* send the request */
        ImageView btn_call = (ImageView) v.findViewById(R.id.btn_call_new);
        // Sends the ride request built from the last successful estimate, then opens the waiting
        // screen on success or shows a timed alert on failure.
        btn_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A destination counts as chosen only when both coordinates are above zero, since
                // "0" is the unset value. parseDouble throws if EndLat holds "null". A call also
                // needs the estimate for this destination, which a missing own position or a
                // failed estimate leaves unset.
                if (Double.parseDouble(EndLat) > 0.0 && Double.parseDouble(EndLng) > 0.0 && EstimatedCost != null) {
                    // With no network nothing happens at all: no request and no alert.
                    if (isNetworkAvailable()) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        final String customer_id = SP.getString("UserID", "");

                        // MyAddress, EndAddress, PolylineData and the Estimated* fields are filled
                        // by the successful getEstimations response checked above.
                        final String start_address = MyAddress.toString();
                        final String start_lat = MyLat.toString();
                        final String start_lng = MyLng.toString();
                        final String end_address = EndAddress.toString();
                        final String end_lat = EndLat.toString();
                        final String end_lng = EndLng.toString();
                        final String polyline = PolylineData.toString();
                        final String estimated_distance = EstimatedDistance.toString();
                        final String estimated_duration = EstimatedDuration.toString();
                        final String estimated_cost = EstimatedCost.toString();
                        // Captured as a final local, so the analytics events use this request's
                        // cost even if a new estimate replaces EstimatedCost before the response
                        // arrives.
                        final Double firebase_price = Double.valueOf(EstimatedCost);

                        // Both listeners dismiss this dialog first, so it closes whatever the
                        // outcome.
                        final ProgressDialog dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

                        // The base address comes from secure storage; with nothing stored the path
                        // alone is used.
                        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/add";

                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("customer_id", customer_id.toString());
                            jsonBody.put("start_lat", start_lat.toString());
                            jsonBody.put("start_lng", start_lng.toString());
                            jsonBody.put("start_address", start_address.toString());
                            jsonBody.put("end_lat", end_lat.toString());
                            jsonBody.put("end_lng", end_lng.toString());
                            jsonBody.put("end_address", end_address.toString());
                            jsonBody.put("polyline", polyline.toString());
                            jsonBody.put("estimated_distance", estimated_distance.toString());
                            jsonBody.put("estimated_duration", estimated_duration.toString());
                            jsonBody.put("estimated_cost", estimated_cost.toString());
                            // Sent as an int here, while the estimate request sends it as a
                            // string.
                            jsonBody.put("help", help);
                            // coupon_id is included only when a coupon is applied, so a request
                            // without a coupon has no such key.
                            if (!coupon_id.equals("0")) {
                                jsonBody.put("coupon_id", coupon_id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        /* log */
                        Log.wtf("MY LOG", "jsonBody: " + jsonBody.toString());

                        // POSTs the JSON body with Basic auth headers added by the getHeaders
                        // override below.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody
                                ,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        dialog.dismiss();
                                        // After dismissing the dialog, the handler stops if the
                                        // fragment is no longer attached, because getActivity and
                                        // getResources below need an attached fragment.
                                        if (!isAdded()) return;

                                        /* log */
                                        Log.wtf("MY LOG", "response: " + response.toString());

                                        try {
                                            // A count other than "0" means the call was accepted
                                            // or the service reported itself unavailable; a "0"
                                            // count goes to the errorcode branch, and a missing
                                            // key throws JSONException, which shows the
                                            // network-error alert.
                                            if (!response.getString("count").toString().equals("0")) {
                                                if (response.getString("unavailable").toString().equals("1")) {
                                                    String alert_message = "";
                                                    // French devices get unavailable_fr; every other
                                                    // language gets unavailable_en.
                                                    if (Locale.getDefault().getLanguage().equals("fr")) {
                                                        alert_message = response.getString("unavailable_fr").toString();
                                                    } else {
                                                        alert_message = response.getString("unavailable_en").toString();
                                                    }

                                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                                    alertDialog.setTitle(getResources().getString(R.string.code_service_unavailable));
                                                    alertDialog.setMessage(alert_message);
                                                    alertDialog.setIcon(R.drawable.user_not_found);
                                                    alertDialog.show();

                                                    // The unavailable alert closes itself after 7 s; the
                                                    // other alerts in this file use 4 or 6 s.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            alertDialog.dismiss();
                                                        }
                                                    }, 7000);

                                                }
                                                else {

                                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                    SharedPreferences.Editor editor = SP.edit();
                                                    // The new call id is taken from the first element of
                                                    // customer_calls and stored in preferences.
                                                    editor.putString("CustomerCallID", response.getJSONArray("customer_calls").getJSONObject(0).getString("id").toString());
                                                    editor.apply();

                                                    /* analytics */
                                                    String UserID = SP.getString("UserID", "");
                                                    String CustomerCallID = response.getJSONArray("customer_calls").getJSONObject(0).getString("id").toString();
                                                    // Logs a trip_request event tagged with user and
                                                    // call id, then a purchase event whose value is
                                                    // firebase_price.
                                                    mFirebaseAnalytics.setUserId(UserID);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("user_id", UserID);
                                                    bundle.putString("customer_call_id", CustomerCallID);
                                                    mFirebaseAnalytics.logEvent("trip_request", bundle);
                                                    Bundle bundle1 = new Bundle();
                                                    bundle1.putString("currency", "CHF");
                                                    bundle1.putDouble("value", firebase_price);
                                                    mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle1);
                                                    // A failure in the purchase logger is swallowed, so
                                                    // navigation to the waiting screen still happens.
                                                    try {
                                                        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                                        BigDecimal decimal = new BigDecimal(firebase_price, MathContext.DECIMAL64);
                                                        Currency currency = Currency.getInstance("CHF");
                                                        logger.logPurchase(decimal, currency);
                                                    } catch (Exception e) {

                                                    }

                                                    FragmentManager fragmentManager = getFragmentManager();
                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                                                    transaction.setCustomAnimations(
                                                            R.anim.enter,
                                                            R.anim.exit,
                                                            R.anim.pop_enter,
                                                            R.anim.pop_exit
                                                    );
                                                    // The waiting screen receives the call id as its
                                                    // only argument.
                                                    Fragment WaitingResponseActivity = new WaitingResponseActivity();
                                                    Bundle arguments = new Bundle();
                                                    CustomerCallID = response.getJSONArray("customer_calls").getJSONObject(0).getString("id").toString();
                                                    arguments.putString("CustomerCallID", CustomerCallID);
                                                    WaitingResponseActivity.setArguments(arguments);

                                                    transaction.replace(R.id.content_fragment, WaitingResponseActivity);
                                                    // Allows state loss because this response can arrive
                                                    // after the activity has saved its state, where a
                                                    // plain commit would throw.
                                                    transaction.commitAllowingStateLoss();

                                                }
                                            } else {

                                                // Only payment_error shows an alert; any other error
                                                // code with a "0" count ends the handler silently.
                                                if (response.getString("errorcode").toString().equals("payment_error")) {

                                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                                    alertDialog.setTitle(getResources().getString(R.string.code_new_call_failure));
                                                    alertDialog.setMessage(getResources().getString(R.string.code_new_call_failure_card_error));
                                                    alertDialog.setIcon(R.drawable.user_not_found);
                                                    alertDialog.show();

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            alertDialog.dismiss();
                                                        }
                                                    }, 6000);
                                                }

                                            }
                                        } catch (JSONException e) {

                                                // A malformed or incomplete response is reported
                                                // with the same network-error message as a failed
                                                // request.
                                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                                alertDialog.setTitle(getResources().getString(R.string.code_new_call_failure));
                                                alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                                                alertDialog.setIcon(R.drawable.user_not_found);
                                                alertDialog.show();

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        alertDialog.dismiss();
                                                    }
                                                }, 4000);

                                            e.printStackTrace();
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        dialog.dismiss();
                                        if (!isAdded()) return;

                                        // Volley errors, timeouts included, get the network-error
                                        // alert for 4 s.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(getResources().getString(R.string.code_new_call_failure));
                                        alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                                        alertDialog.setIcon(R.drawable.user_not_found);
                                        alertDialog.show();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        }, 4000);

                                        error.printStackTrace();

                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                String myAuth = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                                String basicAuth = "Basic " + Base64.encodeToString(myAuth.getBytes(), Base64.NO_WRAP);
                                params.put("Content-Type", "application/json");
                                params.put("Authorization", basicAuth);
                                return params;
                            }
                        };

                        // A 20 s timeout with 0 retries, so Volley never sends the same call
                        // request twice.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        // Uses the shared application request queue.
                        RequestQueue requestQueue = AppDelegate.getRequestQueue();
                        requestQueue.add(jsonObjectRequest);

                    }
                } else {

                        // Reached when the destination is unset or not above zero, or no estimate
                        // is present; EndLat of "0" selects the "select destination" message, and
                        // any other case the destination message.
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getResources().getString(R.string.code_new_call_failure));
                        alertDialog.setMessage(getResources().getString(EndLat.equals("0") ? R.string.code_new_call_failure_select_destination : R.string.code_new_call_failure_destination));
                        alertDialog.setIcon(R.drawable.user_not_found);
                        alertDialog.show();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                            }
                        }, 6000);
                }
            }
        });

        final Switch btn_help = (Switch) v.findViewById(R.id.btn_rental_call_help);
        // Flips help instead of reading isChecked, so the field follows the switch as long as each
        // change fires this listener once.
        btn_help.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (help == 0) {
                    help = 1;
                } else {
                    help = 0;
                }
                // The price depends on help, so with both ends known the estimate is requested
                // again with the new flag.
                if (!MyLat.equals("0") && !MyLng.equals("0") && !EndLat.equals("0") && !EndLng.equals("0")) {
                    getActivity().findViewById(R.id.estimations_area).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.coupons_area).setVisibility(View.VISIBLE);
                    getEstimations(MyLat, MyLng, EndLat, EndLng, String.valueOf(help));
                }
            }
        });


        return v;
    }

    /**
     * Stores "1" before showing the dialog, so the notice appears only while the
     * ClosedServicesAlert preference is still "0".
     */
    public void ClosedServicesAlert(View view) {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ClosedServicesAlert = SP.getString("ClosedServicesAlert", "0");
        if (ClosedServicesAlert.equals("0")) {

            SharedPreferences.Editor editor = SP.edit();
            editor.putString("ClosedServicesAlert", "1");
            editor.apply();

            AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
            alertDialog.setTitle(view.getResources().getString(R.string.ClosedServicesAlert));
            alertDialog.setMessage(view.getResources().getString(R.string.ClosedServicesAlertMessage));
            alertDialog.setIcon(R.drawable.logo);
            // The listener is empty; the button only closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, view.getResources().getString(R.string.code_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.show();

        }
    }

    /**
     * Reads the stored status every 500 ms while getMapStatus is 1. For example, response_value
     * "32" with sub "322" opens DriverApprovedActivity and ends the poll; with "32" and any other
     * sub value no new check is posted, so polling ends while the flag stays 1.
     */
    public void getMapStatus() {

        if (getMapStatus == 1) {

            /* get */
            try {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                response_value = SP.getString("response_value", "0");
                response_value_sub = SP.getString("response_value_sub", "0");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Before the delayed check runs again it tests the flag, so onDestroy setting it to 0
            // ends the loop.
            if (response_value.equals("0")) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(getMapStatus == 1){
                                getMapStatus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);

            }
            else if (response_value.equals("32")) {
                if (response_value_sub.equals("321")) {
                    // The flag is cleared before the transaction, so no later pass or onMapReady
                    // acts on this status again.
                    getMapStatus = 0;
                    //open call
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String response_open_call = SP.getString("response_open_call", "0");
                    JSONArray customer_call_array;
                    try {
                        // response_open_call must hold a JSON array whose first element is the
                        // call; with the default "0" parsing throws, the exception is caught and
                        // nothing opens.
                        customer_call_array = new JSONArray(response_open_call);
                        JSONObject call_json = customer_call_array.getJSONObject(0);
                        String customer_call_id = call_json.getString("id");

                        hideMenuItems();

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setCustomAnimations(
                                R.anim.enter,
                                R.anim.exit,
                                R.anim.pop_enter,
                                R.anim.pop_exit
                        );
                        Fragment WaitingResponseActivity = new WaitingResponseActivity();
                        Bundle arguments = new Bundle();
                        arguments.putString("CustomerCallID", customer_call_id);
                        WaitingResponseActivity.setArguments(arguments);

                        transaction.replace(R.id.content_fragment, WaitingResponseActivity);
                        transaction.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (response_value_sub.equals("322")) {
                    getMapStatus = 0;
                    //open call
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String response_open_call = SP.getString("response_open_call", "0");
                    JSONArray customer_call_array;
                    String response_open_call_driver = SP.getString("response_open_call_driver", "0");
                    JSONArray customer_call_driver_array;
                    try {
                        customer_call_array = new JSONArray(response_open_call);
                        JSONObject call_json = customer_call_array.getJSONObject(0);
                        // The driver data comes from a separate stored array, and only its first
                        // element is read.
                        customer_call_driver_array = new JSONArray(response_open_call_driver);
                        JSONObject call_driver_json = customer_call_driver_array.getJSONObject(0);
                        String DriverID = call_driver_json.getString("id");
                        // The driver name is first and last name joined by one space.
                        String DriverName = call_driver_json.getString("firstname") + " " + call_driver_json.getString("lastname");
                        String DriverMobile = call_driver_json.getString("mobile");
                        String StartAddress = call_json.getString("start_address");
                        String EndAddress = call_json.getString("end_address");
                        String NeedHelp = call_json.getString("help");
                        String EstimatedCost = call_json.getString("estimated_cost");
                        String customer_call_id = call_json.getString("id");
                        String EstimatedArrival = call_json.getString("estimated_arrival");

                        hideMenuItems();

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setCustomAnimations(
                                R.anim.enter,
                                R.anim.exit,
                                R.anim.pop_enter,
                                R.anim.pop_exit
                        );
                        // The approved screen receives the call, driver and trip details read
                        // above.
                        Fragment DriverApprovedActivity = new DriverApprovedActivity();
                        Bundle arguments = new Bundle();
                        arguments.putString("CustomerCallID", customer_call_id);
                        arguments.putString("DriverID", DriverID);
                        arguments.putString("DriverName", DriverName);
                        arguments.putString("DriverMobile", DriverMobile);
                        arguments.putString("EstimatedArrival", EstimatedArrival);
                        arguments.putString("StartAddress", StartAddress);
                        arguments.putString("EndAddress", EndAddress);
                        arguments.putString("NeedHelp", NeedHelp);
                        arguments.putString("EstimatedCost", EstimatedCost);
                        DriverApprovedActivity.setArguments(arguments);

                        transaction.replace(R.id.content_fragment, DriverApprovedActivity);
                        transaction.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (response_value_sub.equals("323")) {
                    getMapStatus = 0;
                    //open call
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String response_open_call = SP.getString("response_open_call", "0");
                    JSONArray customer_call_array;
                    String response_open_call_driver = SP.getString("response_open_call_driver", "0");
                    JSONArray customer_call_driver_array;
                    try {
                        customer_call_array = new JSONArray(response_open_call);
                        JSONObject call_json = customer_call_array.getJSONObject(0);
                        customer_call_driver_array = new JSONArray(response_open_call_driver);
                        JSONObject call_driver_json = customer_call_driver_array.getJSONObject(0);
                        String DriverID = call_driver_json.getString("id");
                        String DriverName = call_driver_json.getString("firstname") + " " + call_driver_json.getString("lastname");
                        String DriverMobile = call_driver_json.getString("mobile");
                        String customer_call_id = call_json.getString("id");
                        String EstimatedArrival = call_json.getString("estimated_arrival");

                        hideMenuItems();

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setCustomAnimations(
                                R.anim.enter,
                                R.anim.exit,
                                R.anim.pop_enter,
                                R.anim.pop_exit
                        );
                        // The arrived screen gets the driver details and estimated arrival, but no
                        // addresses.
                        Fragment DriverArrivedActivity = new DriverArrivedActivity();
                        Bundle arguments = new Bundle();
                        arguments.putString("CustomerCallID", customer_call_id);
                        arguments.putString("DriverID", DriverID);
                        arguments.putString("DriverName", DriverName);
                        arguments.putString("DriverMobile", DriverMobile);
                        arguments.putString("EstimatedArrival", EstimatedArrival);
                        DriverArrivedActivity.setArguments(arguments);

                        transaction.replace(R.id.content_fragment, DriverArrivedActivity);
                        transaction.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (response_value_sub.equals("324")) {
                    getMapStatus = 0;
                    //open call
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String response_open_call = SP.getString("response_open_call", "0");
                    JSONArray customer_call_array;
                    String response_open_call_driver = SP.getString("response_open_call_driver", "0");
                    JSONArray customer_call_driver_array;
                    try {
                        customer_call_array = new JSONArray(response_open_call);
                        JSONObject call_json = customer_call_array.getJSONObject(0);
                        customer_call_driver_array = new JSONArray(response_open_call_driver);
                        JSONObject call_driver_json = customer_call_driver_array.getJSONObject(0);
                        String DriverID = call_driver_json.getString("id");
                        String DriverName = call_driver_json.getString("firstname") + " " + call_driver_json.getString("lastname");
                        String DriverMobile = call_driver_json.getString("mobile");
                        String customer_call_id = call_json.getString("id");
                        String EstimatedDuration = call_json.getString("estimated_duration");
                        String Destination = call_json.getString("end_address");

                        hideMenuItems();

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setCustomAnimations(
                                R.anim.enter,
                                R.anim.exit,
                                R.anim.pop_enter,
                                R.anim.pop_exit
                        );
                        // The trip screen gets the duration and the end address as Destination.
                        Fragment TripStrartedActivity = new TripStrartedActivity();
                        Bundle arguments = new Bundle();
                        arguments.putString("CustomerCallID", customer_call_id);
                        arguments.putString("DriverID", DriverID);
                        arguments.putString("DriverName", DriverName);
                        arguments.putString("DriverMobile", DriverMobile);
                        arguments.putString("EstimatedDuration", EstimatedDuration);
                        arguments.putString("Destination", Destination);
                        TripStrartedActivity.setArguments(arguments);
                        transaction.replace(R.id.content_fragment, TripStrartedActivity);
                        transaction.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {

                try {
                    // Any other response_value shows the banner; the activity's view lookup can
                    // fail while detached, which is caught.
                    LinearLayout banner = (LinearLayout) getActivity().findViewById(R.id.banner);
                    banner.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This branch keeps polling every 500 ms; getMapStatus's own flag check at the top
                // ends it once the flag is 0.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMapStatus();
                    }
                }, 500);
                
            }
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
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the flag stops both status-poll paths from posting again after the fragment is
        // gone.
        getMapStatus = 0;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 2222) {

            if(resultCode == Activity.RESULT_OK) {

                // get the selected address
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                String address = data.getStringExtra("address");

                // String.valueOf turns a missing extra into the text "null" rather than null.
                EndLat = String.valueOf(latitude);
                EndLng = String.valueOf(longitude);

                EditText edittext = (EditText) getActivity().findViewById(R.id.btn_select_destination);
                edittext.setText(address);

                // The estimate is requested only when the own position is known; the estimate and
                // coupon areas are revealed before the response arrives.
                if (!MyLat.equals("0") && !MyLng.equals("0")) {
                    getActivity().findViewById(R.id.estimations_area).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.coupons_area).setVisibility(View.VISIBLE);
                    getEstimations(MyLat, MyLng, EndLat, EndLng, String.valueOf(help));
                }

            }
        }
        if (requestCode == 9911) {
            if(resultCode == Activity.RESULT_OK) {

                // get the selected coupon
                coupon_id = data.getStringExtra("coupon_id");
                coupon_discount = data.getStringExtra("coupon_discount");
                coupon_code = data.getStringExtra("coupon_code");

                coupon_function();

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The new price shows once a successful estimation has set EstimatedCost; the next one calls
     * this again. With coupon_id "0" this only resets the views.
     */
    public void coupon_function() {
        TextView use_coupon = (TextView) getActivity().findViewById(R.id.use_coupon);
        TextView new_price = (TextView) getActivity().findViewById(R.id.new_price);
        Button coupon_to_cancel = (Button) getActivity().findViewById(R.id.coupon_to_cancel);
        TextView estimated_cost_value = (TextView) getActivity().findViewById(R.id.estimated_cost_value);
        if (!coupon_id.equals("0")) {
            use_coupon.setText("-" + coupon_discount + "%");
            new_price.setVisibility(View.VISIBLE);
            coupon_to_cancel.setVisibility(View.VISIBLE);
            coupon_to_cancel.setText(coupon_code);
            // Integer arithmetic comes before the float division: discount "20" and EstimatedCost
            // 1550 give 1550 * 80 = 124000, then / 100 / 100 = 12.40.
            int new_cost_int = 100-Integer.parseInt(coupon_discount);
            if (EstimatedCost != null) {
                new_price.setText(String.format("%.2f", EstimatedCost * new_cost_int / 100f / 100f) + " " + getResources().getString(R.string.activity_euro));
            }
            // The original price turns red and gets struck through while a coupon applies.
            estimated_cost_value.setTextColor(Color.parseColor("#bf5a5a"));
            estimated_cost_value.setPaintFlags(estimated_cost_value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            use_coupon.setText(getResources().getString(R.string.have_coupon));
            new_price.setVisibility(View.GONE);
            coupon_to_cancel.setVisibility(View.GONE);
            estimated_cost_value.setTextColor(Color.parseColor("#ffffff"));
            // Setting the flags to 0 clears every paint flag, not only the strike-through.
            estimated_cost_value.setPaintFlags(0);
        }
    }

    /**
     * Uses a saved location as destination and always requests an estimate, without first checking
     * that the own position is set.
     */
    public void goToMyLocation(String lat, String lng, String address) {

        String place = String.format("%s:\r\n%s\r\n\r\n", getResources().getString(R.string.activity_place), address);
        String addressText = String.format("%s:\n%s", getResources().getString(R.string.activity_address), address);

        // Parsing and re-formatting normalises the text; for example "46.20" becomes "46.2" in
        // EndLat.
        LatLng newLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

        EndLat = String.valueOf(newLatLng.latitude);
        EndLng = String.valueOf(newLatLng.longitude);

        // The destination field shows the passed label instead of a looked-up address.
        EditText edittext = (EditText) getActivity().findViewById(R.id.btn_select_destination);
        edittext.setText(address);

        getActivity().findViewById(R.id.estimations_area).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.coupons_area).setVisibility(View.VISIBLE);
        getEstimations(MyLat, MyLng, EndLat, EndLng, String.valueOf(help));
    }

    /**
     * Looks up the drawable by name in this package and scales it to the exact size without
     * filtering; both route markers use 72 by 126.
     */
    public Bitmap resizeBitmap(String drawableName, int width, int height){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                drawableName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * After 100 ms, and only while initial_position is "1", reads the stored position; if set it
     * animates the camera to zoom 16 over 2 s and clears the flag, otherwise it retries every 2 s.
     */
    public void myInitialPosition(final Context context) {

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (initial_position.equals("1")) {
                        try {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                            MyLat = SP.getString("latitude", "0");
                            MyLng = SP.getString("longitude", "0");
                            if (!MyLat.equals("0") && !MyLng.equals("0")) {
                                LatLng myPosition = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));
                                CameraPosition cameraPosition = CameraPosition.builder()
                                        .target(myPosition)
                                        .zoom(16)
                                        .build();
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                initial_position = "0";
                            } else {
                                h.postDelayed(this, 2000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

        }, 100);

    }

    /**
     * Posts both ends and the help flag to the estimations endpoint; on success it shows distance,
     * duration and cost, stores the values used by the call button, and redraws the route.
     */
    public void getEstimations(String start_lat, String start_lng, String end_lat, String end_lng, String help) {

        // Final copies are needed for use inside the anonymous listener below.
        final String start_lat_fin = start_lat.toString();
        final String start_lng_fin = start_lng.toString();
        final String end_lat_fin = end_lat.toString();
        final String end_lng_fin = end_lng.toString();
        final String help_fin = help.toString();
        // Until this estimate succeeds, no call can go out with the previous one.
        EstimatedCost = null;

        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/estimations";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("start_lat", start_lat_fin.toString());
            jsonBody.put("start_lng", start_lng_fin.toString());
            jsonBody.put("end_lat", end_lat_fin.toString());
            jsonBody.put("end_lng", end_lng_fin.toString());
            jsonBody.put("help", help_fin.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody
                ,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // A count other than "0" means an estimate was returned; otherwise
                            // errorcode decides which alert, if any, appears.
                            if (!response.getString("count").toString().equals("0")) {

                                double estimated_distance = response.getJSONObject("estimations").getDouble("distance");
                                Integer estimated_duration = response.getJSONObject("estimations").getInt("duration");
                                double estimated_cost = response.getJSONObject("estimations").getDouble("cost");

                                // Distance is divided by 1000 and cost by 100, so 12345 and 1550
                                // show as "12.3" and "15.50"; String.format uses the default
                                // locale, so the decimal separator may be a comma.
                                String estimated_distance_string = String.format("%.1f", estimated_distance / 1000);
                                String estimated_cost_string = String.format("%.2f", estimated_cost / 100);

                                estimated_distance_string += " " + getResources().getString(R.string.activity_kms);
                                estimated_cost_string += " " + getResources().getString(R.string.activity_euro);

                                TextView estimated_distance_value = (TextView) getActivity().findViewById(R.id.estimated_distance_value);
                                estimated_distance_value.setText(estimated_distance_string);

                                TextView estimated_duration_value = (TextView) getActivity().findViewById(R.id.estimated_duration_value);
                                // The raw integer duration is turned into text by
                                // ApiHelper.DurationToText.
                                estimated_duration_value.setText(ApiHelper.DurationToText(getActivity(), estimated_duration));

                                TextView estimated_cost_value = (TextView) getActivity().findViewById(R.id.estimated_cost_value);
                                estimated_cost_value.setText(estimated_cost_string);

                                /* save values for customer-call */
                                EstimatedCost = response.getJSONObject("estimations").getInt("cost");
                                EstimatedDistance = response.getJSONObject("estimations").getInt("distance");
                                EstimatedDuration = response.getJSONObject("estimations").getInt("duration");
                                MyAddress = response.getJSONObject("estimations").getString("start_address");
                                EndAddress = response.getJSONObject("estimations").getString("end_address");
                                PolylineData = response.getJSONObject("estimations").getString("polyline");

                                /* draw route */
                                map.clear();
                                LatLng MyLocation = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));
                                marker = map.addMarker(new MarkerOptions().position(MyLocation)
                                        .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker_start", 72, 126))));
                                markerPoints.add(MyLocation);
                                // The end marker uses the coordinates sent in this request, not
                                // the current EndLat and EndLng.
                                LatLng EndLocation = new LatLng(Double.parseDouble(end_lat_fin), Double.parseDouble(end_lng_fin));
                                marker = map.addMarker(new MarkerOptions().position(EndLocation)
                                        .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker", 72, 126))));
                                markerPoints.add(EndLocation);
                                /* move to location */
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(EndLocation, 16));
                                /* draw the polyline */
                                List<LatLng> decodedPath = PolyUtil.decode(PolylineData);
                                map.addPolyline(new PolylineOptions().addAll(decodedPath).color(Color.parseColor("#ff0000")).width(10));

                                // Re-applies any coupon now that EstimatedCost holds the new
                                // value.
                                coupon_function();

                            } else {

                                // Only not_in_geofence and no_destination show alerts; other error
                                // codes leave the screen unchanged with EstimatedCost still null.
                                if (response.getString("errorcode").toString().equals("not_in_geofence")) {
                                    final android.app.AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getResources().getString(R.string.code_new_call_failure));
                                    alertDialog.setMessage(getResources().getString(R.string.code_new_call_failure_geofence));
                                    alertDialog.setIcon(R.drawable.map);
                                    alertDialog.show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialog.dismiss();
                                        }
                                    }, 4000);
                                }
                                if (response.getString("errorcode").toString().equals("no_destination")) {
                                    final android.app.AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getResources().getString(R.string.code_new_call_failure));
                                    alertDialog.setMessage(getResources().getString(R.string.code_new_call_failure_destination));
                                    alertDialog.setIcon(R.drawable.map);
                                    alertDialog.show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertDialog.dismiss();
                                        }
                                    }, 4000);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure here, such as a null map or a detached fragment, is only
                            // logged, and EstimatedCost stays null unless it was already set.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request is only logged; EstimatedCost stays null, so the call
                        // button shows its failure alert.
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String myAuth = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                String basicAuth = "Basic " + Base64.encodeToString(myAuth.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", basicAuth);
                return params;
            }
        };

        RequestQueue requestQueue = AppDelegate.getRequestQueue();
        requestQueue.add(jsonObjectRequest);

    }

    public void onMapReady(GoogleMap googleMap) {

        // Without fine location permission the map is not used and the calls screen replaces this
        // fragment.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.enter,
                    R.anim.exit,
                    R.anim.pop_enter,
                    R.anim.pop_exit
            );
            transaction.replace(R.id.content_fragment, new CallsActivity());
            transaction.commit();
        }
        else {
            map = googleMap;

            //start position - user's position
            LatLng myPosition = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));
            map.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
            map.animateCamera(CameraUpdateFactory.zoomTo(16));

            //Get location from previous activity
            Bundle arguments = getArguments();
            // Arguments are used only while the status poll is active, so a fragment that has
            // already moved to a call screen skips them.
            if (arguments != null && getMapStatus == 1) {

                String MyLocationLabel = arguments.getString("MyLocationLabel", "-");
                String MyLocationLat = arguments.getString("MyLocationLat", "0");
                // Missing keys give "0", which goToMyLocation turns into "0.0"; that still fails
                // the call button's above-zero check.
                String MyLocationLng = arguments.getString("MyLocationLng", "0");

                //use the passed location as destination
                try {
                    goToMyLocation(MyLocationLat, MyLocationLng, MyLocationLabel);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else {
                // With no stored position, starts another wait for a fix to centre the camera.
                if (MyLat.equals("0") || MyLng.equals("0")) {
                    myInitialPosition(getContext());
                }
            }


            //customize map style
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

            //draw geofences, if any
            String GeofencesString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Geofences", "0").toString();
            try {

                geofences_json = new JSONObject(GeofencesString);

                // Points of one station must be consecutive in the array. First marks the start of
                // the current run, and Last equals i at each boundary test. For stations
                // A,A,A,B,B, i=3 closes A with points 0 to 2, and i=4 closes B with points 3 and
                // 4.
                String Temp_Station = "";
                int First = 0;
                int Last = 0;

                for (int i = 0; i < Integer.parseInt(geofences_json.getString("count")); i++) {

                    String Station = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("station_id");
                    if (Temp_Station.equals("")) {
                        Temp_Station = Station;
                    }

                    // A polygon is closed when the station changes or at the last point; at a
                    // change, point i belongs to the next run and is not included.
                    if (!Station.equals(Temp_Station) || i == Integer.parseInt(geofences_json.getString("count")) - 1) {

                        // The bounding box of the run starts from these values and is widened by
                        // every point that is added.
                        Double min_lat = 99.9;
                        Double min_lng = 99.9;
                        Double max_lat = 0.0;
                        Double max_lng = 0.0;

                        // the last station also takes the current point
                        LatLng[] STATIONS = new LatLng[Last - First];
                        if (i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                            // At the last point the array gets one extra slot for point Last,
                            // which equals i there.
                            STATIONS = new LatLng[Last - First + 1];
                        }

                        for (int j = First; j < Last; j++) {

                            String Lat = geofences_json.getJSONArray("geofences").getJSONObject(j).getString("lat");
                            String Lng = geofences_json.getJSONArray("geofences").getJSONObject(j).getString("lng");

                            if (Double.parseDouble(Lat) < min_lat) {
                                min_lat = Double.parseDouble(Lat);
                            }
                            if (Double.parseDouble(Lng) < min_lng) {
                                min_lng = Double.parseDouble(Lng);
                            }
                            if (Double.parseDouble(Lat) > max_lat) {
                                max_lat = Double.parseDouble(Lat);
                            }
                            if (Double.parseDouble(Lng) > max_lng) {
                                max_lng = Double.parseDouble(Lng);
                            }

                            STATIONS[j - First] = new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lng));

                        }

                        // Temp_Station now names the run that starts at point i.
                        Temp_Station = Station;

                        if (i == Integer.parseInt(geofences_json.getString("count")) - 1) {

                            // Adds the final point, at index Last, to the last polygon and widens
                            // the box with it.
                            String Lat = geofences_json.getJSONArray("geofences").getJSONObject(Last).getString("lat");
                            String Lng = geofences_json.getJSONArray("geofences").getJSONObject(Last).getString("lng");

                            if (Double.parseDouble(Lat) < min_lat) {
                                min_lat = Double.parseDouble(Lat);
                            }
                            if (Double.parseDouble(Lng) < min_lng) {
                                min_lng = Double.parseDouble(Lng);
                            }
                            if (Double.parseDouble(Lat) > max_lat) {
                                max_lat = Double.parseDouble(Lat);
                            }
                            if (Double.parseDouble(Lng) > max_lng) {
                                max_lng = Double.parseDouble(Lng);
                            }

                            STATIONS[Last - First] = new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lng));

                        }

                        // The outline is dashed, with 30 px dashes and 20 px gaps.
                        final List<PatternItem> PATTERN_POLYGON_ALPHA = Arrays.asList(new Dash(30), new Gap(20));

                        // Each run becomes one polygon with a semi-transparent fill and outline.
                        Polygon polygon1 = googleMap.addPolygon(new PolygonOptions()
                                .add(STATIONS)
                                .strokeColor(0x7541ba7c)
                                .strokeWidth(5)
                                .strokePattern(PATTERN_POLYGON_ALPHA)
                                .fillColor(0x1341ba7c));

                        // Midpoint of the run's bounding box.
                        Double geofence_marker_lat = (min_lat + max_lat)/2;
                        Double geofence_marker_lng = (min_lng + max_lng)/2;

                        // The next run starts at point i, because Last is incremented only after
                        // this block.
                        First = Last;

                    }
                    // Last is now i + 1, the end of the run seen so far.
                    Last++;

                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
