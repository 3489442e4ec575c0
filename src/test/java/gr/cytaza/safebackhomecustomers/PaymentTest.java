/*
 * Robolectric tests of payments. They cover the card button, which fetches a key and opens
 * Stripe's `PaymentMethodsActivity`; a refused key; the payments list, which shows amounts in
 * hundredths; a direct query charge; and the date and duration helpers. `pressCard` opens the
 * payment screen from the menu and presses the card button. `selectionStarted` drains the
 * activity's started intents looking for Stripe's screen. `firstPaymentAmount` logs in, opens the
 * payments list and reads the first row's amount.
 */
package gr.cytaza.safebackhomecustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.view.PaymentMethodsActivity;

import gr.cytaza.safebackhomecustomers.Stripe.RetrofitFactory;
import gr.cytaza.safebackhomecustomers.Stripe.StripeService;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.junit.Test;

public class PaymentTest extends AppTest {

    private PaymentActivity pressCard(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_payment_card);
        PaymentActivity screen = waitForScreen(activity, PaymentActivity.class);
        screen.getView().findViewById(R.id.btn_payment_card).performClick();
        return screen;
    }

    /**
     * Drains the queue of started intents, so each call consumes them and a later call cannot see
     * intents already read.
     */
    private static boolean selectionStarted(MainActivity activity) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(PaymentMethodsActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for at least one row, so a user with no payments keeps the wait going.
     */
    private String firstPaymentAmount(String userId) {
        loginAs(userId);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_payments);
        ListView list = waitForScreen(activity, PaymentsActivity.class).getView().findViewById(R.id.payments_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.amount)).getText().toString();
    }

    @Test
    public void cardButtonOpensSelectionAndGivesStripeCustomer() {
        // A new email per run (nanoTime) so the user creation does not collide with an earlier
        // one.
        String email = "card" + System.nanoTime() + "@example.com";
        String user = "{\"firstname\":\"Card\",\"lastname\":\"Rider\",\"email\":\"" + email + "\",\"mobile\":\"+41790000098\",\"password\":\"pw\"}";
        String id = api("POST", "/api/users/add", user).optJSONObject("users").optString("id");
        loginAs(id);
        MainActivity activity = start();
        // OkHttp's log: the payment calls' bodies (the ephemeral key) are not written to it.
        List<String> logged = new ArrayList<>();
        // Collects every message logged under OkHttpClient's logger during `pressCard`; the list
        // must stay empty.
        java.util.logging.Handler log = new java.util.logging.Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(log);
        pressCard(activity);
        waitUntil(() -> selectionStarted(activity));
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(log);
        assertEquals(new ArrayList<String>(), logged);
        String login = "{\"email\":\"" + email + "\",\"password\":\"pw\"}";
        // Logging in afterwards shows the Stripe customer id "cus_" plus the user id saved on the
        // server.
        assertEquals("cus_" + id, api("POST", "/api/users/auth/3", login).optJSONObject("users").optString("stripe_customer_id"));
    }

    @Test
    public void refusedKeyDismissesProgressAndOpensNoSelection() {
        // Starts without logging in first. The key request is refused: progress must be dismissed,
        // no selection opened, and `mCustomer` left null.
        MainActivity activity = start();
        PaymentActivity screen = pressCard(activity);
        waitUntil(() -> !screen.progress.isShowing());
        runFor(500);
        assertFalse(selectionStarted(activity));
        assertNull(screen.mCustomer);
    }

    @Test
    public void paymentsListShowsCompletedRideInHundredths() {
        String id = newCustomer();
        String callId = api("POST", "/api/customer_calls/add", "{\"customer_id\":\"" + id + "\",\"start_lat\":\"46.2044\",\"start_lng\":\"6.1432\","
                + "\"end_lat\":\"46.21\",\"end_lng\":\"6.15\",\"estimated_cost\":\"1250\"}").optJSONArray("customer_calls").optJSONObject(0).optString("id");
        api("POST", "/api/customer_calls/edit/" + callId, "{\"status\":\"6\"}");
        // The estimated cost of 1250 hundredths shows as "12.50".
        assertEquals("12.50", firstPaymentAmount(id));
        // The screen is turned while the list loads: the new one lists the payment.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_payments);
        // Runs the menu's fragment transaction before `recreate`, so the list is mid-load when the
        // activity is rebuilt.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.recreate();
        ListView list = waitForScreen(controller.get(), PaymentsActivity.class).getView().findViewById(R.id.payments_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    @Test
    public void queryChargeRecordsPaymentShownInList() {
        String id = newCustomer();
        Map<String, Object> charge = new HashMap<>();
        charge.put("customer_id", id);
        charge.put("amount", 990);
        // Blocks until the charge observable's first item, or null, so the charge is recorded
        // before the list is read; 990 shows as "9.90".
        RetrofitFactory.getInstance().create(StripeService.class).createQueryCharge(charge).toBlocking().firstOrDefault(null);
        assertEquals("9.90", firstPaymentAmount(id));
    }

    @Test
    public void datesAreReformattedAndParsedOrNull() {
        // Eighteen nulls only build an instance for `changeDateFormat`. It turns `yyyy-MM-dd
        // HH:mm:ss` into `dd-MM-yyyy HH:mm:ss` and gives null for other formats.
        Calls call = new Calls(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        assertEquals("05-03-2024 14:07:09", call.changeDateFormat("2024-03-05 14:07:09"));
        assertNull(call.changeDateFormat("05/03/2024"));
        // GregorianCalendar months start at 0, so month 2 is the third month; an unparseable date
        // gives null.
        assertEquals(new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime(), DriverArrivedActivity.StringDateToDate("2024-03-05 14:07:09"));
        assertNull(DriverArrivedActivity.StringDateToDate("05/03/2024"));
    }

    @Test
    public void durationToTextAcrossMinutesAndHours() {
        // Seconds and expected texts are paired by index. For example, 3660 gives "1 hour and 1
        // min", and "hours" is plural from 7200 seconds.
        int[] seconds = {60, 3540, 3600, 3660, 7140, 7200, 7260, 7320};
        String[] texts = {"1 min", "59 min", "1 hour", "1 hour and 1 min", "1 hour and 59 min", "2 hours", "2 hours and 1 min", "2 hours and 2 min"};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(texts[i], ApiHelper.DurationToText(app, seconds[i]));
        }
    }
}
