// Stand-in for the Stripe Android SDK (billing, not available here): the customer an ephemeral key belongs to.
package com.stripe.android.model;

public final class Customer {
    private final String id;

    public Customer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Customer " + id;
    }
}
