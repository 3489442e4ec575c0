/*
 * Robolectric tests of the map screen: storing location fixes, choosing a destination through the
 * `MoveMarker` picker, showing the server's estimate and route, the help switch, coupons, asking
 * for a ride, resuming an open call, and drawing geofences. `openMap` stores a start point in
 * preferences, starts `MainActivity` and waits for the map and banner. `pickDestination` drives
 * the picker and feeds its result back to the activity's request. `expectedCost` asks the server
 * for the same estimate so the shown text can be compared. The `activity` and `screen` fields are
 * set by `openMap` or by the test itself, and `view` and `text` read from `screen`.
 */
package gr.cytaza.safebackhomecustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

public class MapTest extends AppTest {

    /**
     * Sentinels for `pickDestination`, compared by reference: TAP taps the map, NO_TAP confirms
     * the picker's position unmoved, and any other string is typed into the Places search.
     */
    static final String TAP = null, NO_TAP = "";
    MainActivity activity;
    MapActivity screen;

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void openMap(String user, String lat, String lng) {
        loginAs(user);
        prefs().edit().putString("latitude", lat).putString("longitude", lng).commit();
        activity = start();
        screen = waitForScreen(activity, MapActivity.class);
        // The banner's visibility is also awaited, so tests begin only once the screen has
        // finished showing.
        waitUntil(() -> screen.map != null && view(R.id.banner).getVisibility() == View.VISIBLE);
    }

    View view(int id) {
        return screen.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Taps 120 px right of and 80 px above the view's centre, so the chosen point differs from the
     * map's centre.
     */
    static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f + 120, view.getHeight() / 2f - 80, 0));
        }
    }

    /** Chooses the destination through MoveMarker: a map tap, a Places answer, or select at once. */
    void pickDestination(String places) {
        view(R.id.btn_select_destination).performClick();
        // The destination button starts `MoveMarker` for a result; building the picker from this
        // intent lets its result be returned to the same request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        MoveMarker picker = Robolectric.buildActivity(MoveMarker.class, request).setup().get();
        waitUntil(() -> picker.map != null);
        if (places == TAP) {
            tap(picker.getSupportFragmentManager().findFragmentById(R.id.map_support).getView());
        } else if (!places.isEmpty()) {
            picker.findViewById(R.id.btn_select_destination).performClick();
            Intent search = shadowOf(picker).getNextStartedActivityForResult().intent;
            AutocompleteActivity auto = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
            ViewGroup form = (ViewGroup) ((ViewGroup) auto.findViewById(android.R.id.content)).getChildAt(0);
            ((TextView) form.getChildAt(0)).setText(places);
            form.getChildAt(1).performClick();
            shadowOf(picker).receiveResult(search, shadowOf(auto).getResultCode(), shadowOf(auto).getResultIntent());
        }
        // A Places answer may already finish the picker; only an unfinished picker is confirmed
        // with `select_position`.
        if (!picker.isFinishing()) {
            picker.findViewById(R.id.select_position).performClick();
        }
        // Passes whatever code and intent the picker ended with back to the map screen.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The cost text the server's estimate for the chosen points gives. */
    String expectedCost(String help) throws Exception {
        // Uses the screen's stored start and end points and the help flag, so it reproduces the
        // request the screen made.
        JSONObject body = new JSONObject().put("start_lat", screen.MyLat).put("start_lng", screen.MyLng)
                .put("end_lat", screen.EndLat).put("end_lng", screen.EndLng).put("help", help);
        int cost = api("POST", "/api/estimations", body.toString()).getJSONObject("estimations").getInt("cost");
        // The cost is in hundredths: 700 gives "7.00" followed by a space and the currency string.
        return String.format("%.2f", cost / 100.0) + " " + app.getString(R.string.activity_euro);
    }

    void waitForEstimate() {
        waitUntil(() -> text(R.id.estimated_cost_value).length() > 0);
    }

    @Test
    public void locationFixIsStoredAndCentresTheMap() {
        // Enables GPS and sends a first fix before the activity starts.
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.simulateLocation(location(46.2, 6.14));
        loginAs("1");
        activity = start();
        screen = waitForScreen(activity, MapActivity.class);
        // The fix present at start is saved as `last_latitude`.
        assertEquals("46.2", prefs().getString("last_latitude", "0"));
        // A later fix sets `got_location` to "1", stores `latitude` and `longitude`, and moves the
        // camera to that point.
        locations.simulateLocation(location(46.2044, 6.1432));
        waitUntil(() -> screen.got_location.equals("1"));
        assertEquals("46.2044", prefs().getString("latitude", "0"));
        assertEquals("6.1432", prefs().getString("longitude", "0"));
        waitUntil(() -> screen.map != null && screen.map.getCameraPosition().target.latitude == 46.2044);
    }

    static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void destinationShowsEstimateAndRoute() throws Exception {
        openMap("1", "46.2044", "6.1432");
        pickDestination(TAP);
        waitForEstimate();
        assertEquals(expectedCost("0"), text(R.id.estimated_cost_value));
        assertFalse(text(R.id.estimated_distance_value).isEmpty());
        assertFalse(text(R.id.estimated_duration_value).isEmpty());
        GoogleMap map = screen.map;
        // The map has two markers, start and end, and the second sits at the stored destination.
        assertEquals(2, map.getMarkers().size());
        assertEquals(map.getMarkers().get(1).getPosition().latitude, Double.parseDouble(screen.EndLat), 1e-5);
        assertEquals(1, map.getPolylines().size());
        // The route is one polyline of two points.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void helpSwitchReestimates() throws Exception {
        openMap("1", "46.2044", "6.1432");
        pickDestination(TAP);
        waitForEstimate();
        String before = text(R.id.estimated_cost_value);
        ((Switch) view(R.id.btn_rental_call_help)).setChecked(true);
        waitUntil(() -> !text(R.id.estimated_cost_value).equals(before));
        assertEquals(expectedCost("1"), text(R.id.estimated_cost_value));
    }

    @Test
    public void couponShowsNewPriceAndItsCancelRestoresIt() throws Exception {
        openMap(newCustomer(), "46.2044", "6.1432");
        pickDestination("Plainpalais; 46.1980, 6.1420");
        waitForEstimate();
        assertEquals("Plainpalais", text(R.id.btn_select_destination));
        // The typed "46.1980" comes back as "46.198", with its trailing zero dropped.
        assertEquals("46.198", screen.EndLat);
        view(R.id.use_coupon).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, request).setup().get();
        // "NOPE" must raise the unknown-coupon alert; "HALF50" must finish the coupon screen,
        // which ends the wait.
        for (String code : new String[] {"NOPE", "HALF50"}) {
            ((TextView) coupon.findViewById(R.id.coupon_code)).setText(code);
            coupon.findViewById(R.id.coupon_check).performClick();
            waitUntil(() -> coupon.isFinishing() || app.getString(R.string.coupon_unknown).equals(alertMessage()));
        }
        shadowOf(activity).receiveResult(request, shadowOf(coupon).getResultCode(), shadowOf(coupon).getResultIntent());
        assertEquals("-50%", text(R.id.use_coupon));
        // Half price: `EstimatedCost` in hundredths / 200 gives currency units, for example 700
        // gives "3.50".
        assertEquals(String.format("%.2f", screen.EstimatedCost / 200f) + " " + app.getString(R.string.activity_euro), text(R.id.new_price));
        // Cancelling hides the new price, restores the coupon label and resets `coupon_id` to "0".
        view(R.id.coupon_to_cancel).performClick();
        assertEquals(View.GONE, view(R.id.new_price).getVisibility());
        assertEquals(app.getString(R.string.have_coupon), text(R.id.use_coupon));
        assertEquals("0", screen.coupon_id);
    }

    @Test
    public void askingForARideNeedsADestinationThenWaits() throws Exception {
        String customer = newCustomer();
        openMap(customer, "46.2044", "6.1432");
        view(R.id.btn_call_new).performClick();
        // With no destination chosen, asking for a ride only shows an alert.
        assertEquals(app.getString(R.string.code_new_call_failure_select_destination), alertMessage());
        pickDestination(TAP);
        waitForEstimate();
        // A destination whose estimate fails leaves no estimate to call with.
        pickDestination(NO_TAP);
        waitUntil(() -> app.getString(R.string.code_new_call_failure_destination).equals(alertMessage()));
        view(R.id.btn_call_new).performClick();
        assertEquals(app.getString(R.string.code_new_call_failure_destination), alertMessage());
        // After 500 ms the map is still the current screen, so the refused call did not navigate.
        runFor(500);
        assertSame(screen, screen(activity));
        pickDestination(TAP);
        // Calls only once a fresh estimate is stored.
        waitUntil(() -> screen.EstimatedCost != null);
        view(R.id.btn_call_new).performClick();
        Fragment waiting = waitForScreen(activity, WaitingResponseActivity.class);
        // The waiting screen gets the call id as an argument, and the same id is saved in
        // preferences.
        String id = waiting.getArguments().getString("CustomerCallID");
        assertEquals(id, prefs().getString("CustomerCallID", "0"));
        JSONObject call = api("GET", "/api/customer_calls/" + id, null).getJSONArray("customer_calls").getJSONObject(0);
        assertEquals(customer, call.getString("customer_id"));
        // The server holds the new call for this customer with status "1".
        assertEquals("1", call.getString("status"));
    }

    @Test
    public void estimateErrorsShowTheirAlerts() {
        // Starts at another point, where tapping a destination gives the geofence alert and no
        // cost, and NO_TAP gives the destination alert.
        openMap("1", "46.5197", "6.6323");
        pickDestination(NO_TAP);
        waitUntil(() -> app.getString(R.string.code_new_call_failure_destination).equals(alertMessage()));
        pickDestination(TAP);
        waitUntil(() -> app.getString(R.string.code_new_call_failure_geofence).equals(alertMessage()));
        assertEquals("", text(R.id.estimated_cost_value));
        view(R.id.btn_call_new).performClick();
        assertEquals(app.getString(R.string.code_new_call_failure_destination), alertMessage());
    }

    @Test
    public void openCallOpensItsScreenOnStart() throws Exception {
        String customer = newCustomer();
        loginAs(customer);
        String id = api("POST", "/api/customer_calls/add", "{\"customer_id\":\"" + customer + "\",\"start_lat\":\"46.2044\","
                + "\"start_lng\":\"6.1432\",\"start_address\":\"A\",\"end_lat\":\"46.21\",\"end_lng\":\"6.15\",\"end_address\":\"B\","
                + "\"estimated_distance\":\"900\",\"estimated_duration\":\"120\",\"estimated_cost\":\"700\",\"help\":\"0\"}")
                .getJSONArray("customer_calls").getJSONObject(0).getString("id");
        // The status at each index maps to the screen at the same index: 1 waiting, 2 driver
        // approved, 3 driver arrived, 5 trip started.
        String[] statuses = {"1", "2", "3", "5"};
        Class<?>[] screens = {WaitingResponseActivity.class, DriverApprovedActivity.class, DriverArrivedActivity.class, TripStrartedActivity.class};
        for (int i = 0; i < 4; i++) {
            api("POST", "/api/customer_calls/edit/" + id, "{\"status\":\"" + statuses[i] + "\",\"driver_id\":\"101\"}");
            // The menu opened at once is closed when the open call's screen replaces the map.
            MainActivity main = start();
            Toolbar bar = main.findViewById(R.id.action_bar);
            bar.showOverflowMenu();
            // Idles the main looper so the overflow menu is really showing before the assert.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bar.isOverflowMenuShowing());
            Fragment open = waitForScreen(main, screens[i].asSubclass(Fragment.class));
            assertFalse(bar.isOverflowMenuShowing());
            assertEquals(id, open.getArguments().getString("CustomerCallID"));
        }
        // Moves the call to status 4, which is not one of the four statuses mapped above.
        api("POST", "/api/customer_calls/edit/" + id, "{\"status\":\"4\"}");
    }

    @Test
    public void geofencesAreDrawn() {
        openMap("1", "46.2044", "6.1432");
        // Waits until geofences are stored. Opening a new ride then gives a fresh map screen,
        // which draws two polygons of 5 and 4 points.
        waitUntil(() -> !prefs().getString("Geofences", "0").equals("0"));
        shadowOf(activity).clickMenuItem(R.id.menu_new_ride);
        waitUntil(() -> screen(activity) != screen && ((MapActivity) screen(activity)).map != null);
        GoogleMap map = ((MapActivity) screen(activity)).map;
        assertEquals(2, map.getPolygons().size());
        assertEquals(5, map.getPolygons().get(0).getPoints().size());
        assertEquals(4, map.getPolygons().get(1).getPoints().size());
    }
}
