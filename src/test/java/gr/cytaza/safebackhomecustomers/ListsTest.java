/*
 * Robolectric tests for the list screens that the main activity's menu opens: past rides and their
 * receipt, saved places (add through the map picker, edit, delete, or use as destination), the
 * newsletter and its unread count, and locker rental. Each test seeds data through `api` calls. It
 * then calls `open`, which logs in, starts `MainActivity`, clicks a menu item and waits for the
 * fragment. `list` waits until the adapter holds the expected number of rows before any row is
 * read. The `main` field is set by `open` and read by `form`, `save`, `assertSaveAlerts` and
 * `unreadTitle`, so those helpers need `open` to have run earlier in the same test.
 */
package gr.cytaza.safebackhomecustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ListsTest extends AppTest {

    /**
     * Activity from the latest `open`; it stays null until `open` runs in the test.
     */
    private MainActivity main;

    /**
     * Logs in before the activity starts so the menu screen loads for that user, then returns the
     * fragment once it is shown.
     */
    private <T extends Fragment> T open(String user, int menu, Class<T> screen) {
        loginAs(user);
        main = start();
        shadowOf(main).clickMenuItem(menu);
        return waitForScreen(main, screen);
    }

    /**
     * Waits for a non-null adapter whose count is exactly `rows`. A list with more or fewer rows
     * keeps the wait going, and `rows` 0 still needs the adapter to be set.
     */
    private static ListView list(Fragment screen, int id, int rows) {
        ListView l = screen.getView().findViewById(id);
        waitUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() == rows);
        return l;
    }

    /**
     * Builds a fresh row view with no recycled view. The tests click buttons inside it, so they
     * depend on `getView` attaching those listeners.
     */
    private static View row(ListView l, int i) {
        return l.getAdapter().getView(i, null, l);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    /**
     * Clicks an action button inside row `i`, such as edit, and waits for the place form to
     * replace the list.
     */
    private BeforeMapPickerActivity form(ListView l, int i, int action) {
        row(l, i).findViewById(action).performClick();
        return waitForScreen(main, BeforeMapPickerActivity.class);
    }

    /**
     * Sets the label, saves, and expects the app to return to the places list.
     */
    private LocationsActivity save(BeforeMapPickerActivity form, String label) {
        ((EditText) form.getView().findViewById(R.id.label)).setText(label);
        click(form, R.id.btn_save);
        return waitForScreen(main, LocationsActivity.class);
    }

    /**
     * Asserts that pressing save on an incomplete form shows the failure alert and stays put. The
     * dialog captured beforehand lets `assertNotSame` prove this click raised a new dialog rather
     * than a leftover. After 300 ms the form must still be the current screen, so saving did not
     * navigate.
     */
    private void assertSaveAlerts(BeforeMapPickerActivity form) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(form, R.id.btn_save);
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.activity_location_fail_text), alertMessage());
        runFor(300);
        assertEquals(form, screen(main));
    }

    /**
     * The toolbar menu may not hold the newsletter item yet when the screen first shows, so this
     * waits for it before reading its title.
     */
    private String unreadTitle() {
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        waitUntil(() -> bar.getMenu().findItem(R.id.menu_newsletter) != null);
        return bar.getMenu().findItem(R.id.menu_newsletter).getTitle().toString();
    }

    @Test
    public void myRidesListACompletedRideAndOpenItsReceipt() {
        String cid = newCustomer();
        // Seeds a ride whose estimated cost 4250 is in hundredths and whose duration is 1500
        // seconds. The next call moves it to status 6 with driver 101 and a fixed creation time.
        String call = api("POST", "/api/customer_calls/add", "{\"customer_id\":\"" + cid + "\",\"start_lat\":\"46.2044\",\"start_lng\":\"6.1432\","
                + "\"start_address\":\"46.2044, 6.1432\",\"end_lat\":\"46.5197\",\"end_lng\":\"6.6323\",\"end_address\":\"46.5197, 6.6323\",\"polyline\":\"\","
                + "\"estimated_distance\":\"52000\",\"estimated_duration\":\"1500\",\"estimated_cost\":\"4250\",\"help\":\"0\"}")
                .optJSONArray("customer_calls").optJSONObject(0).optString("id");
        api("POST", "/api/customer_calls/edit/" + call, "{\"status\":\"6\",\"driver_id\":\"101\",\"created_at\":\"2026-03-14 18:05:00\"}");

        // Exactly one ride must be listed for this new customer.
        ListView l = list(open(cid, R.id.menu_my_rides, CallsActivity.class), R.id.calls_list, 1);
        View r = row(l, 0);
        // The list shows the server's `yyyy-MM-dd HH:mm:ss` time reordered as `dd-MM-yyyy
        // HH:mm:ss`.
        assertEquals("14-03-2026 18:05:00", text(r, R.id.calls_date));
        assertEquals("46.2044, 6.1432", text(r, R.id.calls_from));
        assertEquals("46.5197, 6.6323", text(r, R.id.calls_to));
        // 4250 hundredths / 100 = 42.50, shown with a space before the currency.
        assertEquals("42.50 CHF", text(r, R.id.calls_cost));

        l.performItemClick(r, 0, 0);
        View receipt = waitForScreen(main, ReceiptActivity.class).getView();
        // The receipt fills in after it loads, so the test waits for the cost text before reading
        // any field.
        waitUntil(() -> text(receipt, R.id.cost).length() > 0);
        assertEquals("2026-03-14 18:05:00", text(receipt, R.id.textdate));
        // From and To show only the address text before its comma.
        assertEquals("From: 46.2044", text(receipt, R.id.from));
        assertEquals("To: 46.5197", text(receipt, R.id.to));
        // 1500 seconds / 60 = 25 minutes.
        assertEquals("Duration: 25 min", text(receipt, R.id.duration));
        assertEquals("Driver: Luca Favre", text(receipt, R.id.driver));
        // The receipt writes the currency with no space, unlike the list row.
        assertEquals("Cost: 42.50CHF", text(receipt, R.id.cost));
    }

    @Test
    public void myPlacesAddPickedOnTheMapThenEditAndDelete() {
        String cid = newCustomer();
        // Stored coordinates the map picker starts at; a tap at the map's centre should then give
        // back these same values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("latitude", "46.2044").putString("longitude", "6.1432").commit();
        LocationsActivity places = open(cid, R.id.menu_my_places, LocationsActivity.class);
        list(places, R.id.locations_list, 0);
        click(places, R.id.btn_add_location);
        BeforeMapPickerActivity form = waitForScreen(main, BeforeMapPickerActivity.class);
        click(form, R.id.pick_location);

        // `pick_location` started the picker for a result, so the test builds the picker from that
        // request intent.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class, asked.intent).setup().get();
        // The map arrives asynchronously; touches before it is set would not move the marker.
        waitUntil(() -> picker.map != null);
        View map = picker.findViewById(R.id.map_support);
        // A down and an up at the map's centre make one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        picker.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String lat = shadowOf(picker).getResultIntent().getStringExtra("NewLat"), lng = shadowOf(picker).getResultIntent().getStringExtra("NewLng");
        assertEquals(46.2044, Double.parseDouble(lat), 1e-6);
        assertEquals(6.1432, Double.parseDouble(lng), 1e-6);
        // Hands the picker's result to `main`, through which the open form receives the picked
        // point.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ListView l = list(save(form, "Gym"), R.id.locations_list, 1);
        assertEquals("Gym", text(row(l, 0), R.id.label));
        // The lat column holds the latitude followed by ", ", and the lng column holds the
        // longitude alone.
        assertEquals(lat + ", ", text(row(l, 0), R.id.lat));
        assertEquals(lng, text(row(l, 0), R.id.lng));

        // The edit's answer comes while the customer is away from the app.
        BeforeMapPickerActivity editing = form(l, 0, R.id.edit);
        ((EditText) editing.getView().findViewById(R.id.label)).setText("Pool");
        click(editing, R.id.btn_save);
        // Waits, with the app in the background, until the server's list of places contains the
        // new label.
        away(() -> api("POST", "/api/customer_locations", "{\"customer_id\":\"" + cid + "\"}").toString().contains("Pool"));
        // Back in the app, the list shows the edited label while the point is unchanged.
        l = list(waitForScreen(main, LocationsActivity.class), R.id.locations_list, 1);
        assertEquals("Pool", text(row(l, 0), R.id.label));
        assertEquals(lng, text(row(l, 0), R.id.lng));

        // Keeps the current screen so the wait below can see the delete replace it.
        Fragment edited = screen(main);
        row(l, 0).findViewById(R.id.delete).performClick();
        // Confirms the delete in its dialog; the list then reloads with no rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen(main) != edited);
        list(waitForScreen(main, LocationsActivity.class), R.id.locations_list, 0);
    }

    @Test
    public void aPlaceSearchedForBeforeTheMapIsReadyIsPicked() {
        // A picker built without an intent; its destination button starts the Places search.
        MapPickerActivity before = Robolectric.buildActivity(MapPickerActivity.class).setup().get();
        before.findViewById(R.id.btn_select_destination).performClick();
        Intent search = shadowOf(before).getNextStartedActivityForResult().intent;
        AutocompleteActivity auto = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
        // In the search screen's content, the first child is the text field and the second is the
        // button that answers.
        ViewGroup form = (ViewGroup) ((ViewGroup) auto.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("100% Gym; 46.2, 6.1");
        form.getChildAt(1).performClick();
        // The picker was recreated while the search was open, so the search answers before its map is ready.
        MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class).create().start().get();
        assertEquals(null, picker.map);
        // The search result is delivered while `map` is still null; after the map is ready, the
        // marker and button must still reflect it.
        shadowOf(picker).receiveResult(search, shadowOf(auto).getResultCode(), shadowOf(auto).getResultIntent());
        waitUntil(() -> picker.map != null);
        assertEquals(46.2, picker.marker.getPosition().latitude, 1e-9);
        assertEquals("100% Gym", ((TextView) picker.findViewById(R.id.btn_select_destination)).getText().toString());
        picker.findViewById(R.id.btn_save).performClick();
        // The picker returns the point as strings, here the searched 46.2 and 6.1.
        assertEquals("46.2", shadowOf(picker).getResultIntent().getStringExtra("NewLat"));
        assertEquals("6.1", shadowOf(picker).getResultIntent().getStringExtra("NewLng"));
    }

    @Test
    public void mySavedPlaceIsListedAndBecomesTheDestination() {
        String cid = newCustomer();
        // Seeds one saved place on the server so the list has exactly one row.
        api("POST", "/api/customer_locations/add", "{\"customer_id\":\"" + cid + "\",\"lat\":\"46.5197\",\"lng\":\"6.6323\",\"label\":\"100% Home\"}");
        ListView l = list(open(cid, R.id.menu_my_places, LocationsActivity.class), R.id.locations_list, 1);
        assertEquals("100% Home", text(row(l, 0), R.id.label));
        assertEquals("46.5197, ", text(row(l, 0), R.id.lat));

        // Selecting the place switches to the map screen with that point as destination and its
        // label on the destination button.
        row(l, 0).findViewById(R.id.select).performClick();
        MapActivity map = waitForScreen(main, MapActivity.class);
        waitUntil(() -> map.EndLat.equals("46.5197") && map.EndLng.equals("6.6323"));
        assertEquals("100% Home", ((TextView) main.findViewById(R.id.btn_select_destination)).getText().toString());
    }

    @Test
    public void savingAPlaceNeedsALabelAndAPoint() {
        // Uses the existing user "1"; the form starts with no label and no point.
        LocationsActivity places = open("1", R.id.menu_my_places, LocationsActivity.class);
        click(places, R.id.btn_add_location);
        BeforeMapPickerActivity form = waitForScreen(main, BeforeMapPickerActivity.class);
        assertSaveAlerts(form);
        ((EditText) form.getView().findViewById(R.id.label)).setText("Gym");
        // A label without a point is still refused.
        assertSaveAlerts(form);

        click(form, R.id.pick_location);
        // Fakes the picker's answer directly; clearing the label afterwards checks that a point
        // without a label is refused too.
        Intent picked = new Intent().putExtra("NewLat", "46.2044").putExtra("NewLng", "6.1432");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        ((EditText) form.getView().findViewById(R.id.label)).setText("");
        assertSaveAlerts(form);
    }

    @Test
    public void newsletterListsArticlesAndOpeningOneLowersTheUnreadCount() {
        // User "1" has three articles, listed in the server's order.
        NewsletterActivity news = open("1", R.id.menu_newsletter, NewsletterActivity.class);
        ListView l = list(news, R.id.newsletter_list, 3);
        assertEquals("Night rides across Geneva", l.getAdapter().getItem(0));
        assertEquals("Airport pick-ups", l.getAdapter().getItem(2));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The unread count is kept in preferences; the default -1 tells "not yet written" apart
        // from 0.
        waitUntil(() -> sp.getInt("articles_unread", -1) == 3);
        waitUntil(() -> unreadTitle().equals("Newsletter (3)"));

        // Opening the second article lowers the count from 3 to 2 in both the preference and the
        // menu title.
        l.performItemClick(row(l, 1), 1, 1);
        View article = waitForScreen(main, ArticleActivity.class).getView();
        assertEquals("A hand at the door", text(article, R.id.article_title));
        waitUntil(() -> unreadTitle().equals("Newsletter (2)"));
        assertEquals(2, sp.getInt("articles_unread", -1));
    }

    @Test
    public void rentalListsLockersAndATapStoresTheLocker() {
        // Three lockers must be listed, in server order.
        ListView l = list(open("1", R.id.menu_new_rental, NewRentalActivity.class), R.id.lockers_list, 3);
        assertEquals("Cornavin station", text(row(l, 0), R.id.locker_label));
        assertEquals("Plainpalais", text(row(l, 1), R.id.locker_label));
        assertEquals("Airport arrivals", text(row(l, 2), R.id.locker_label));

        // Tapping a row's frame stores that locker's tag and id as strings in the default
        // preferences.
        row(l, 1).findViewById(R.id.locker_frame).performClick();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("LCK-PLPA-02", sp.getString("LockerTAG", null));
        assertEquals("2", sp.getString("LockerID", null));
    }
}
