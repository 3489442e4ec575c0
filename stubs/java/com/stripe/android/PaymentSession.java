// Stand-in for the Stripe Android SDK (billing, not available here): opens a stand-in payment method picker for the host activity.
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;

import com.stripe.android.view.PaymentMethodsActivity;

public final class PaymentSession {
    private static final int PAYMENT_METHOD_REQUEST = 3003;
    private final Activity activity;

    public PaymentSession(Activity activity) {
        this.activity = activity;
    }

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }

    // No payment method can be chosen, so the session data never changes and the listener is not called.
    public boolean init(PaymentSessionListener listener, PaymentSessionConfig config) {
        return CustomerSession.getInstance() != null
                && PaymentConfiguration.publishableKey != null && !PaymentConfiguration.publishableKey.isEmpty();
    }

    public void presentPaymentMethodSelection() {
        activity.startActivityForResult(new Intent(activity, PaymentMethodsActivity.class), PAYMENT_METHOD_REQUEST);
    }

    public void onDestroy() {
    }
}
