package gr.cytaza.safebackhomecustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.NetworkDispatcher;
import com.pusher.client.channel.impl.InternalChannel;
import com.squareup.picasso.PicassoProvider;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the app's tests: one API server stand-in (stubs/server) for the whole run, api_url
 * pointed at it, the host's part (Picasso's provider, the location permission), and helpers to
 * wait for the app, call the server as a driver would and play the Pusher service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The server's console, shared by every test of the run (JVM-wide, like the server). */
    @SuppressWarnings("unchecked")
    static final List<String> console = (List<String>) System.getProperties().computeIfAbsent("sbh.console", k -> new ArrayList<String>());
    static final String apiUrl = startServer();

    Application app;
    ActivityController<MainActivity> controller;
    private long dispatchers;

    static synchronized String startServer() {
        String url = System.getProperty("sbh.api_url");
        if (url != null) {
            return url;
        }
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (console) {
                            console.add(line);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            long end = System.currentTimeMillis() + 60000;
            while (consoleLine("ApiServer listening") == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            url = "http://localhost:" + port;
            System.setProperty("sbh.api_url", url);
            return url;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String consoleLine(String start) {
        synchronized (console) {
            for (int i = console.size() - 1; i >= 0; i--) {
                if (console.get(i).startsWith(start)) {
                    return console.get(i);
                }
            }
        }
        return null;
    }

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        SecurePreferences.setValue(app, "api_url", apiUrl);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(PicassoProvider.class, "gr.cytaza.safebackhomecustomers.com.squareup.picasso");
        dispatchers = dispatchers();
    }

    /** Volley's network threads: the app's one queue started its own at the app's start, and a job adds none. */
    static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @After
    public void noNewRequestQueues() {
        assertEquals(dispatchers, dispatchers());
    }

    /** Stores a logged-in customer as LoginActivity does (the parts the screens read). */
    void loginAs(String userId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserID", userId)
                .putString("UserMobileVerified", "1").putString("ClosedServicesAlert", "1").commit();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The customer leaves the app (it stops) until the condition holds, then comes back to it. */
    void away(Callable<Boolean> condition) {
        controller.pause().stop();
        waitUntil(condition);
        runFor(300);
        controller.restart().resume();
    }

    /** Runs the main looper (and lets Volley, Picasso and Pusher threads work) until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run for a while when nothing is expected to change. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        waitUntil(() -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
        return (T) screen(activity);
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Calls the API server directly, as the driver's app or an operator would. */
    static JSONObject api(String method, String path, String jsonBody) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(apiUrl + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sbh_app:sbh_secret".getBytes()));
            c.setRequestProperty("Content-Type", "application/json");
            if (jsonBody != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(body.isEmpty() ? "{}" : body);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The verification code the server printed for a new user (it stands in for the SMS). */
    static String verificationCode(String email) {
        waitUntil(() -> consoleLine("verification code for " + email + ":") != null);
        Matcher m = Pattern.compile("(\\d{4})\\s*$").matcher(consoleLine("verification code for " + email + ":"));
        assertTrue(m.find());
        return m.group(1);
    }

    /** A new verified customer with a Stripe customer id, so that its rides don't meet other tests' ones. */
    static String newCustomer() {
        String email = "c" + System.nanoTime() + "@example.com";
        JSONObject added = api("POST", "/api/users/add", "{\"firstname\":\"Test\",\"lastname\":\"Rider\",\"email\":\"" + email
                + "\",\"mobile\":\"+41790000099\",\"password\":\"pw\"}");
        String id = added.optJSONObject("users").optString("id");
        api("POST", "/api/users/verify/" + id, "{\"code\":\"" + verificationCode(email) + "\"}");
        formPost("/api/stripe/ephemeral", "api_version=2019-05-16&customer_id=" + id);
        return id;
    }

    static void formPost(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(apiUrl + path).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sbh_app:sbh_secret".getBytes()));
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Plays the Pusher service: delivers an event on the screen's channel ("events"). */
    static void deliver(Fragment screen, String event, JSONObject data) {
        try {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField("channel");
            field.setAccessible(true);
            InternalChannel channel = (InternalChannel) field.get(screen);
            String frame = new JSONObject().put("event", event).put("channel", "events").put("data", data.toString()).toString();
            channel.onMessage(event, frame);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
