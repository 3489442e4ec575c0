/*
 * Adds a Basic Authorization header to every outgoing OkHttp request. The header value is encoded
 * once from the user and password given to the constructor, and each intercept sends a copy of the
 * request that carries it.
 */
package gr.cytaza.safebackhomecustomers;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the API's Basic Authorization header to every request of the Retrofit client.
 */
public class BasicAuthInterceptor implements Interceptor {

    private String credentials;

    public BasicAuthInterceptor(String user, String password) {
        this.credentials = Credentials.basic(user, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // header() replaces any Authorization value already on the request instead of adding a
        // second one.
        Request authenticatedRequest = request.newBuilder().header("Authorization", credentials).build();
        return chain.proceed(authenticatedRequest);
    }
}
