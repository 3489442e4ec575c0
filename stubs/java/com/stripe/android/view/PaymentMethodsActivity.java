// Stand-in for the Stripe Android SDK (billing, not available here): the card picker; no card can be added here, back answers RESULT_CANCELED.
package com.stripe.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentMethodsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No card can be added here.");
        setContentView(text);
    }
}
