/*
 * Follows one customer call through its screens against the server. ride creates the call, stores
 * its id as CustomerCallID and starts the app on the waiting screen. It also sets call, which
 * driverSets, status and event need, so it comes first. driverSets edits the call as the driver's
 * app would. event then delivers the matching event, first for another call and then for this one,
 * and status reads back what the app sent.
 */
package gr.cytaza.safebackhomecustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TripTest extends AppTest {

    /**
     * The driver sent inside every event: the screens show firstname and lastname as "Luca Favre",
     * and assertCallsDriver expects the mobile as "tel:+41790000101".
     */
    static final String DRIVER = "{\"id\":\"101\",\"firstname\":\"Luca\",\"lastname\":\"Favre\",\"mobile\":\"+41790000101\"}";

    String call;

    /** A new customer's call (status 1), opened by the map's open-call check as the app does. */
    MainActivity ride() {
        String me = newCustomer();
        loginAs(me);
        // The screens later show the estimated cost 1250 as "12.50 CHF" (1250 / 100) and the
        // duration 1500 as "25 min" (1500 / 60). The id comes from the first entry of the reply's
        // customer_calls array.
        call = api("POST", "/api/customer_calls/add", "{\"customer_id\":\"" + me + "\",\"start_lat\":\"46.2044\",\"start_lng\":\"6.1432\","
                + "\"start_address\":\"Rue du Mont-Blanc 1, Geneva\",\"end_lat\":\"46.2100\",\"end_lng\":\"6.1500\","
                + "\"end_address\":\"Quai Wilson 5, Geneva\",\"polyline\":\"\",\"estimated_distance\":\"800\","
                + "\"estimated_duration\":\"1500\",\"estimated_cost\":\"1250\",\"help\":\"0\"}")
                .optJSONArray("customer_calls").optJSONObject(0).optString("id");
        // commit writes the id at once, before start, so the map's open-call check finds the call
        // and opens the waiting screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CustomerCallID", call).commit();
        MainActivity activity = start();
        waitForScreen(activity, WaitingResponseActivity.class);
        return activity;
    }

    /** The driver's app: sets the call's fields on the server. */
    void driverSets(String fields) {
        // fields is the inside of a JSON object: "status":"3" is sent as {"status":"3"}.
        api("POST", "/api/customer_calls/edit/" + call, "{" + fields + "}");
    }

    String status() {
        return api("GET", "/api/customer_calls/" + call, null).optJSONArray("customer_calls").optJSONObject(0).optString("status");
    }

    /** Delivers the event for another call (nothing changes), then for this call (the next screen opens). */
    <T extends Fragment> T event(MainActivity activity, String event, String callFields, Class<T> next) throws Exception {
        Fragment shown = screen(activity);
        // An id of "9" followed by this call's id (call 42 gives 942) names another call, so the
        // shown screen must ignore the event. callFields begins with a comma because it follows
        // the id.
        deliver(shown, event, new JSONObject("{\"driver\":" + DRIVER + ",\"customer_call\":{\"id\":\"9" + call + "\"" + callFields + "}}"));
        runFor(500);
        // Half a second later, the very same fragment must still be shown.
        assertSame(shown, screen(activity));
        deliver(shown, event, new JSONObject("{\"driver\":" + DRIVER + ",\"customer_call\":{\"id\":\"" + call + "\"" + callFields + "}}"));
        return waitForScreen(activity, next);
    }

    DriverApprovedActivity accept(MainActivity activity) throws Exception {
        // The server gets the driver and a 7-minute arrival before the event, so anything the app
        // reads back from it matches what the event says.
        driverSets("\"driver_id\":\"101\",\"estimated_arrival\":\"7\"");
        DriverRespondedActivity responded = event(activity, "driver-responded", ",\"estimated_wait\":\"7\"", DriverRespondedActivity.class);
        assertEquals("Estimated wait: 7 min", text(responded, R.id.estimated_wait));
        responded.getView().findViewById(R.id.btn_accept).performClick();
        return waitForScreen(activity, DriverApprovedActivity.class);
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    void assertCallsDriver(MainActivity activity, Fragment screen) {
        screen.getView().findViewById(R.id.driver_mobile).performClick();
        // Tapping the driver's number must start an activity whose data is the tel: URI of
        // DRIVER's mobile.
        assertEquals("tel:+41790000101", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rideFollowsTheDriverFromAnswerToReceipt() throws Exception {
        MainActivity activity = ride();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        DriverApprovedActivity approved = accept(activity);
        // Accepting sets the call to status 2 on the server.
        assertEquals("2", status());
        assertEquals("Luca Favre", text(approved, R.id.driver_name));
        assertEquals("Estimated arrival: 7 min", text(approved, R.id.estimated_wait));
        assertEquals("From: Rue du Mont-Blanc 1, Geneva", text(approved, R.id.driver_approved_start));
        assertEquals("To: Quai Wilson 5, Geneva", text(approved, R.id.driver_approved_end));
        assertEquals("Help requested: no", text(approved, R.id.driver_approved_help));
        assertEquals("12.50 CHF", text(approved, R.id.driver_approved_cost));
        ImageView avatar = approved.getView().findViewById(R.id.driver_avatar);
        // The avatar is loaded later, so the test waits until its drawable holds a bitmap 64
        // pixels wide instead of checking at once.
        waitUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
        assertCallsDriver(activity, approved);

        // Each step first sets the status the driver's app would set (3, then 5, then 6) and then
        // delivers the event for it.
        driverSets("\"status\":\"3\"");
        assertEquals("Luca Favre", text(event(activity, "driver-arrived", ",\"estimated_arrival\":\"0\"", DriverArrivedActivity.class), R.id.driver_name));

        driverSets("\"status\":\"5\"");
        TripStrartedActivity trip = event(activity, "trip-started", ",\"estimated_duration\":\"1500\",\"end_address\":\"Quai Wilson 5, Geneva\"",
                TripStrartedActivity.class);
        assertEquals("Luca Favre", text(trip, R.id.driver_name));
        assertEquals("To: Quai Wilson 5, Geneva", text(trip, R.id.trip_started_destination));
        assertEquals("Duration: 25 min", text(trip, R.id.trip_started_duration));
        assertCallsDriver(activity, trip);

        driverSets("\"status\":\"6\"");
        ReceiptActivity receipt = event(activity, "trip-ended", "", ReceiptActivity.class);
        // The cost is filled in after the receipt opens, so the test waits for it before reading
        // the other fields.
        waitUntil(() -> text(receipt, R.id.cost).startsWith("Cost:"));
        // The receipt keeps each address only up to its comma: "Rue du Mont-Blanc 1, Geneva" shows
        // as "Rue du Mont-Blanc 1".
        assertEquals("From: Rue du Mont-Blanc 1", text(receipt, R.id.from));
        assertEquals("To: Quai Wilson 5", text(receipt, R.id.to));
        assertEquals("Duration: 25 min", text(receipt, R.id.duration));
        assertEquals("Driver: Luca Favre", text(receipt, R.id.driver));
        // There is no space before CHF here, unlike "12.50 CHF" on the approved screen.
        assertEquals("Cost: 12.50CHF", text(receipt, R.id.cost));
        // After the receipt, both keys are reset to "0"; the default "" tells a removed key apart
        // from a reset one.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("CustomerCallID", ""));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("response_value", ""));
    }

    @Test
    public void cancelWhileWaitingCancelsTheCallAndShowsTheMap() {
        MainActivity activity = ride();
        // Cancelling while waiting ends the call with status 4 on the server and resets the stored
        // id.
        screen(activity).getView().findViewById(R.id.btn_cancel).performClick();
        waitForScreen(activity, MapActivity.class);
        assertEquals("4", status());
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("CustomerCallID", ""));
    }

    @Test
    public void cancelAnsweredWhileTheCustomerIsAwayShowsTheMapOnReturn() throws Exception {
        MainActivity activity = ride();
        driverSets("\"driver_id\":\"101\",\"estimated_arrival\":\"7\"");
        event(activity, "driver-responded", ",\"estimated_wait\":\"7\"", DriverRespondedActivity.class).getView().findViewById(R.id.btn_cancel).performClick();
        // The cancel's answer is awaited with the app away, until the server shows status 4; on
        // return, the map must open.
        away(() -> status().equals("4"));
        waitForScreen(activity, MapActivity.class);
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("CustomerCallID", ""));
    }

    @Test
    public void cancelAfterTheDriverArrivedAnsweredWhileAwayShowsTheMapOnReturn() throws Exception {
        MainActivity activity = ride();
        accept(activity);
        driverSets("\"status\":\"3\"");
        event(activity, "driver-arrived", ",\"estimated_arrival\":\"0\"", DriverArrivedActivity.class).getView().findViewById(R.id.cancel_call).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        away(() -> status().equals("4"));
        waitForScreen(activity, MapActivity.class);
    }

    @Test
    public void cancelAfterApprovalAsksFirst() throws Exception {
        MainActivity activity = ride();
        DriverApprovedActivity approved = accept(activity);

        approved.getView().findViewById(R.id.cancel_call).performClick();
        // The negative button keeps everything as it was: the same screen, and status still 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runFor(500);
        assertSame(approved, screen(activity));
        assertEquals("2", status());

        approved.getView().findViewById(R.id.cancel_call).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, MapActivity.class);
        assertEquals("4", status());
    }
}
