/*
 * A payment screen whose single button starts a Stripe card-payment flow. A press shows a progress
 * dialog, sets up the Stripe customer session with an ephemeral-key provider, and then fetches the
 * current customer. Only when that fetch succeeds does it build a PaymentSession and open the
 * payment-method picker. The dialog is kept in a shared field, and whichever callback finishes
 * first dismisses it; each dismissal is wrapped so that a failure there cannot stop the callback.
 * The PaymentSession is released when a new one replaces it and again when the fragment is
 * destroyed.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.model.Customer;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.safebackhomecustomers.Stripe.APIEphemeralKeyProvider;

public class PaymentActivity extends MyFragment {
    /**
     * Created again on every successful customer fetch, so it always belongs to the latest button
     * press.
     */
    PaymentSession mPaymentSession;
    /**
     * Set by both customer fetches, and set to null when the first fetch fails.
     */
    Customer mCustomer;
    /**
     * Shared by every callback below, so any one of them may close the dialog opened by the
     * button.
     */
    ProgressDialog progress;
    /**
     * Latest data handed over by the PaymentSession listener.
     */
    PaymentSessionData mPaymentSessionData;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_payment, container, false);

        String PaymentAmount = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("PaymentAmount", "");

        Button btn_payment_card = v_Incl.findViewById(R.id.btn_payment_card);
        btn_payment_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is assigned before the session chain starts, so callbacks that fire
                // during it find it set.
                progress = ProgressDialog.show(PaymentActivity.this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                setupCustomerSession();
            }
        });

        return v_Incl;
    }

    /**
     * initCustomerSession must run before getInstance() below, because the retrieval uses the
     * session that was just created. The payment session is built only from the success branch.
     */
    private void setupCustomerSession(){
        // Create a customer session
        CustomerSession.initCustomerSession(new APIEphemeralKeyProvider(new APIEphemeralKeyProvider.ProgressListener() {
            @Override
            public void onStringResponse(String string) {
                // The key provider reports its outcome as one string, which is logged here before
                // the dialog is closed.
                Log.wtf("MY LOG", "initCustomerSession: " + string);
                try {
                    progress.dismiss();
                } catch(Exception e){

                }
                if(string.startsWith("Error: ")){

                }
            }

        }));
        // Runs right after initialisation. On success it moves on to setupPaymentSession, and on
        // error the flow stops there.
        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(@NonNull Customer customer) {
                Log.wtf("MY LOG", "CustomerSession onCustomerRetrieved: " + customer.toString());
                mCustomer = customer;
                setupPaymentSession();
            }

            @Override
            public void onError(int errorCode, @Nullable String errorMessage) {
                Log.wtf("MY LOG", "CustomerSession onError: " + errorMessage);
                try {
                    progress.dismiss();
                } catch(Exception e){

                }
                // No payment session is built after an error, so the user has to press the button
                // again to retry.
                mCustomer = null;
            }
        });
    }


    /**
     * Reads the publishable key from secure storage and sets up PaymentConfiguration with it
     * before the PaymentSession is created.
     */
    private void setupPaymentSession() {
        Log.wtf("MY LOG", "setupPaymentSession");
        String stripe_pk = SecurePreferences.getStringValue(getContext(),"stripe_pk", "");
        PaymentConfiguration.init(stripe_pk);
        // A session from an earlier press is released before it is replaced.
        if (mPaymentSession != null) {
            mPaymentSession.onDestroy();
        }
        // Bound to the hosting activity, which is where the picker opens.
        mPaymentSession = new PaymentSession(PaymentActivity.this.getActivity());
        // init takes the listener plus a config that hides the phone and city shipping fields, and
        // returns whether setup succeeded.
        boolean initSuccess = mPaymentSession.init(
                new PaymentSession.PaymentSessionListener() {
                    @Override
                    public void onCommunicatingStateChanged(boolean isCommunicating) {
                        Log.wtf("MY LOG", "setupPaymentSession onCommunicatingStateChanged");
                    }

                    @Override
                    public void onError(int errorCode, @Nullable String errorMessage) {
                        Log.wtf("MY LOG", "setupPaymentSession onError");
                        try {
                            progress.dismiss();
                        } catch(Exception e){

                        }
                    }

                    @Override
                    public void onPaymentSessionDataChanged(@NonNull PaymentSessionData data) {
                        Log.wtf("MY LOG", "setupPaymentSession onPaymentSessionDataChanged");
                        // Kept so that later code can read the latest selection.
                        mPaymentSessionData = data;
                        try {
                            progress.dismiss();
                        } catch(Exception e){

                        }
                        // Changes made in the picker can alter the customer, so the customer is
                        // fetched again.
                        checkForCustomerUpdates();
                    }
                },
                new PaymentSessionConfig.Builder()
                        .setHiddenShippingInfoFields("phone", "city")
                        .build()
        );
        // The picker opens only after a successful init. If init fails, the dialog stays open
        // until a listener callback closes it.
        if (initSuccess) {
            try {
                progress.dismiss();
            } catch(Exception e){

            }
            mPaymentSession.presentPaymentMethodSelection();
        }
    }

    /**
     * Refreshes mCustomer after session data changes. A failed refresh is only logged, and the
     * previous customer stays in place.
     */
    private void checkForCustomerUpdates() {
        Log.wtf("MY LOG", "checkForCustomerUpdates");
        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(@NonNull Customer customer) {
                Log.wtf("MY LOG", "checkForCustomerUpdates onCustomerRetrieved");
                mCustomer = customer;
            }

            @Override
            public void onError(int errorCode, @Nullable String errorMessage) {
                Log.wtf("MY LOG", "checkForCustomerUpdates onError");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If the button was never pressed, mPaymentSession is still null, so this call throws
            // and the catch absorbs it.
            mPaymentSession.onDestroy();
        } catch(Exception e){

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //Checks if we have internet connection
    @Override
    public boolean isNetworkAvailable() {
        // Returns false when there is no active network, and also when a network exists but is not
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
