/*
 * Builds one shared Retrofit client for the app's backend API, reading the base URL and basic-auth
 * credentials from secure preferences. The first call to getInstance assembles an OkHttp client
 * with a logging interceptor and an auth interceptor, plus a lenient Gson converter and an RxJava
 * call adapter. Later calls return the same cached instance.
 */
package gr.cytaza.safebackhomecustomers.Stripe;

import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.safebackhomecustomers.AppDelegate;
import gr.cytaza.safebackhomecustomers.BasicAuthInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {
    /**
     * Stays null until the first getInstance call, then holds the built client for the life of the
     * process.
     */
    private static Retrofit mInstance;
    private static OkHttpClient.Builder httpClient;

    /**
     * Read once when the class loads, so a later change to the stored "api_url" does not affect
     * the client. An empty value makes Retrofit reject the base URL.
     */
    static String enc_url =  SecurePreferences.getStringValue(AppDelegate.getContext() , "api_url", "");
    private static final String BASE_URL = enc_url;

    public static Retrofit getInstance() {

        if (mInstance == null) {

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Bodies carry ephemeral keys and charges, so only a debuggable build logs them.
            boolean debuggable = (AppDelegate.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            interceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            // Credentials are read only on the first build and default to empty strings when
            // absent.
            String username = SecurePreferences.getStringValue(AppDelegate.getContext() , "api_username", "");
            String password = SecurePreferences.getStringValue(AppDelegate.getContext() , "api_password", "");


            httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(interceptor);
            // OkHttp runs application interceptors in the order they were added, so logging runs
            // before the auth interceptor.
            httpClient.addInterceptor(new BasicAuthInterceptor(username, password));

            // Lenient parsing lets Gson accept loosely formed JSON from the server.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            mInstance = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(BASE_URL)
                    .client(httpClient.build())
                    .build();
        }
        return mInstance;
    }
}
