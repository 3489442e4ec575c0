// Stand-in for the Stripe Android SDK (billing, not available here): the app fetches a customer's ephemeral key from its server.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
