// Stand-in for the Stripe Android SDK (billing, not available here): which shipping fields the picker hides.
package com.stripe.android;

import java.util.Arrays;
import java.util.List;

public final class PaymentSessionConfig {
    private final List<String> hiddenShippingInfoFields;

    private PaymentSessionConfig(List<String> hiddenShippingInfoFields) {
        this.hiddenShippingInfoFields = hiddenShippingInfoFields;
    }

    public static final class Builder {
        private List<String> hiddenShippingInfoFields = Arrays.asList();

        public Builder setHiddenShippingInfoFields(String... fields) {
            hiddenShippingInfoFields = Arrays.asList(fields);
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(hiddenShippingInfoFields);
        }
    }
}
