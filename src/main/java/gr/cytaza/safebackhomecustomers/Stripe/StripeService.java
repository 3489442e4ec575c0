/*
 * Declares the two backend POST endpoints, relative to the factory's base URL, used to get a
 * Stripe ephemeral key and to request a charge.
 */
package gr.cytaza.safebackhomecustomers.Stripe;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface StripeService {
    /**
     * Each map entry is sent as a form field.
     */
    @FormUrlEncoded
    @POST("api/stripe/ephemeral")
    Observable<ResponseBody> createEphemeralKey(@FieldMap Map<String, String> data);

    /**
     * Gson serializes the map into the JSON body, and the Void type discards any response body.
     */
    @POST("api/stripe/charge")
    Observable<Void> createQueryCharge(@Body Map<String, Object> data);

}
