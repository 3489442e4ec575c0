package gr.cytaza.safebackhomecustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.Test;

public class AccountTest extends AppTest {

    static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    static void logIn(MainActivity activity, String email, String password) {
        LoginActivity login = waitForScreen(activity, LoginActivity.class);
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login, R.id.btn_login);
    }

    RegisterActivity register(MainActivity activity, String first, String email) {
        click(waitForScreen(activity, LoginActivity.class), R.id.link_signup);
        RegisterActivity register = waitForScreen(activity, RegisterActivity.class);
        type(register, R.id.register_firstname, first);
        type(register, R.id.register_lastname, "Novak");
        type(register, R.id.register_email, email);
        type(register, R.id.register_mobile, "+41790000042");
        type(register, R.id.register_password, "secret42");
        click(register, R.id.btn_register);
        return register;
    }

    @Test
    public void logInWithSeededAccountOpensMapAndStoresProfile() {
        MainActivity activity = start();
        logIn(activity, "maria@example.com", "maria2026");
        waitForScreen(activity, MapActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("1", prefs.getString("UserID", ""));
        assertEquals("Maria", prefs.getString("UserFirstname", ""));
        assertEquals("cus_1", prefs.getString("UserStripeId", ""));
        assertEquals("1", prefs.getString("UserMobileVerified", ""));
    }

    @Test
    public void wrongPasswordShowsLoginFailure() {
        MainActivity activity = start();
        logIn(activity, "maria@example.com", "wrong");
        waitUntil(() -> app.getString(R.string.code_insert_correct_info).equals(alertMessage()));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("UserID", "0"));
    }

    @Test
    public void forgotPasswordOpensResetPage() {
        MainActivity activity = start();
        click(waitForScreen(activity, LoginActivity.class), R.id.link_forgot);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(apiUrl + "/password/reset", intent.getDataString());
    }

    @Test
    public void registerThenLogInAndVerifyMobile() {
        String email = "r" + System.nanoTime() + "@example.com";
        MainActivity activity = start();
        register(activity, "Lena", email);
        logIn(activity, email, "secret42");
        VerificationActivity verify = waitForScreen(activity, VerificationActivity.class);
        type(verify, R.id.verification_code, "12345");
        click(verify, R.id.btn_verify);
        waitUntil(() -> app.getString(R.string.verification_wrong_code).equals(alertMessage()));
        type(verify, R.id.verification_code, verificationCode(email));
        click(verify, R.id.btn_verify);
        waitForScreen(activity, MapActivity.class);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("UserMobileVerified", ""));
    }

    @Test
    public void registrationRejectsBlankFieldAndKnownEmail() {
        String email = "b" + System.nanoTime() + "@example.com";
        MainActivity activity = start();
        RegisterActivity register = register(activity, "", email);
        assertEquals(app.getString(R.string.register_fill_all), alertMessage());
        runFor(500);
        assertNull(consoleLine("verification code for " + email + ":"));
        type(register, R.id.register_firstname, "Lena");
        type(register, R.id.register_email, "maria@example.com");
        click(register, R.id.btn_register);
        waitUntil(() -> app.getString(R.string.register_email_exists).equals(alertMessage()));
        assertEquals(register, screen(activity));
    }
}
