// Stand-in for the Stripe Android SDK (billing, not available here): keeps the publishable key.
package com.stripe.android;

public final class PaymentConfiguration {
    static String publishableKey;

    public static void init(String key) {
        publishableKey = key;
    }
}
