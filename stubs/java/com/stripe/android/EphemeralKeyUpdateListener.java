// Stand-in for the Stripe Android SDK (billing, not available here): hears the ephemeral key's raw JSON, or why it failed.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String rawKey);

    void onKeyUpdateFailure(int responseCode, String message);
}
