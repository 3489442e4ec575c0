// Stand-in for the Stripe Android SDK (billing, not available here): gets the customer from the ephemeral key the app's provider fetches.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Customer;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerSession {
    private static final String API_VERSION = "2019-05-16";
    private static CustomerSession instance;
    private final EphemeralKeyProvider keyProvider;

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public interface CustomerRetrievalListener {
        void onCustomerRetrieved(Customer customer);

        void onError(int errorCode, String errorMessage);
    }

    public static void initCustomerSession(EphemeralKeyProvider keyProvider) {
        instance = new CustomerSession(keyProvider);
    }

    /**
     * Gives null until initCustomerSession has run, whereas Stripe's SDK throws
     * IllegalStateException instead.
     */
    public static CustomerSession getInstance() {
        return instance;
    }

    // The provider may answer on any thread; the listener hears back on the main thread.
    public void retrieveCurrentCustomer(final CustomerRetrievalListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Fetches a new key on each call, whereas Stripe's SDK reuses a cached customer while it
        // is fresh.
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String rawKey) {
                try {
                    String id = new JSONObject(rawKey).getJSONArray("associated_objects")
                            .getJSONObject(0).getString("id");
                    main.post(() -> listener.onCustomerRetrieved(new Customer(id)));
                } catch (JSONException e) {
                    main.post(() -> listener.onError(500, "Invalid ephemeral key: " + e.getMessage()));
                }
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                main.post(() -> listener.onError(responseCode, message));
            }
        });
    }
}
