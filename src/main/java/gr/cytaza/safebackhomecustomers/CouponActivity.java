/*
 * Lets the customer type a coupon code and checks it with the server. The button passes the typed
 * text to checkCoupon. checkCoupon posts the stored UserID and the code to /api/coupons/check
 * through the shared Volley queue, with Basic auth headers. A count other than "0" returns the
 * first coupon's id, discount and code as RESULT_OK extras and finishes. A count of "0", or a
 * Volley error, shows an alert through showAlert.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started for a result by MapActivity (request 9911): checks the typed code with the server and
 * returns the coupon's id, discount and code. An unknown code or a network error shows an alert
 * and the screen stays.
 */
public class CouponActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        final EditText coupon_code = (EditText) findViewById(R.id.coupon_code);
        Button coupon_check = (Button) findViewById(R.id.coupon_check);
        coupon_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, including empty or padded input.
                checkCoupon(coupon_code.getText().toString());
            }
        });
    }

    public void checkCoupon(String code)
    {
        // Both the success and the error callback dismiss this dialog.
        final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String api_url = SecurePreferences.getStringValue(this, "api_url", "");
        String cUrl = api_url + "/api/coupons/check";

        SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(this);
        JSONObject jsonBody = new JSONObject();
        try {
            // Here a missing UserID falls back to an empty string, not to "0" as in the list
            // screens.
            jsonBody.put("customer_id", user_settings.getString("UserID", ""));
            jsonBody.put("code", code);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        final JsonObjectRequest vRequest = new JsonObjectRequest(Request.Method.POST, cUrl, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    // count is compared as a string, so only "0" counts as no match; "1" or "2"
                    // both take the first entry of "coupons". If "count", "coupons" or its first
                    // entry is missing, a JSONException is printed and no alert appears.
                    if (!response.getString("count").toString().equals("0")) {
                        JSONObject coupon = response.getJSONArray("coupons").getJSONObject(0);
                        Intent intent = new Intent();
                        intent.putExtra("coupon_id", coupon.getString("id"));
                        intent.putExtra("coupon_discount", coupon.getString("discount"));
                        intent.putExtra("coupon_code", coupon.getString("code"));
                        // All three extras are strings, so the caller parses the discount itself.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        showAlert(getResources().getString(R.string.coupon_unknown));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // A network or HTTP failure gets its own message, separate from an unknown code.
                showAlert(getResources().getString(R.string.code_error_network));
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String api_username = SecurePreferences.getStringValue(CouponActivity.this, "api_username", "");
                String api_password = SecurePreferences.getStringValue(CouponActivity.this, "api_password", "");

                String credentials = api_username + ":" + api_password;

                // NO_WRAP keeps the encoded credentials on one line inside the header.
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue queue = AppDelegate.getRequestQueue();
        queue.add(vRequest);
    }

    public void showAlert(String message)
    {
        // A new dialog is built for each message, with a title, icon and text but no buttons set.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.coupon_title));
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.user_not_found);
        alertDialog.show();
    }
}
