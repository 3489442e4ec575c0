package gr.cytaza.safebackhomecustomers.Stripe;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import gr.cytaza.safebackhomecustomers.AppDelegate;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Gets the customer's ephemeral key from the API (api/stripe/ephemeral) for the Stripe customer
 * session, and tells the ProgressListener the raw key or "Error: " and the message.
 */
public class APIEphemeralKeyProvider implements EphemeralKeyProvider {

    public interface ProgressListener {
        void onStringResponse(String string);
    }

    private ProgressListener mProgressListener;
    private StripeService mStripeService;

    public APIEphemeralKeyProvider(@NonNull ProgressListener progressListener) {
        mStripeService = RetrofitFactory.getInstance().create(StripeService.class);
        mProgressListener = progressListener;
    }

    @Override
    public void createEphemeralKey(@NonNull String apiVersion, @NonNull final EphemeralKeyUpdateListener keyUpdateListener) {
        Map<String, String> apiParamMap = new HashMap<>();
        apiParamMap.put("api_version", apiVersion);
        apiParamMap.put("customer_id", PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext()).getString("UserID", "0"));

        mStripeService.createEphemeralKey(apiParamMap)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseBody>() {
                    @Override
                    public void call(ResponseBody response) {
                        try {
                            String rawKey = response.string();
                            keyUpdateListener.onKeyUpdate(rawKey);
                            mProgressListener.onStringResponse(rawKey);
                        } catch (Exception e) {
                            keyUpdateListener.onKeyUpdateFailure(0, e.getMessage());
                            mProgressListener.onStringResponse("Error: " + e.getMessage());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        keyUpdateListener.onKeyUpdateFailure(0, throwable.getMessage());
                        mProgressListener.onStringResponse("Error: " + throwable.getMessage());
                    }
                });
    }
}
