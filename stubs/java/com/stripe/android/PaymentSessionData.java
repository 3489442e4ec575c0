// Stand-in for the Stripe Android SDK (billing, not available here): what was chosen; no payment method can be chosen here, so nothing is.
package com.stripe.android;

public final class PaymentSessionData {
}
