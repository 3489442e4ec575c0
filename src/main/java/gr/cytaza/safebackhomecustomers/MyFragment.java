/*
 * Shared base for the app's screens, giving subclasses helpers to check connectivity, close the
 * host's menu, track location, cancel a call, fetch call status and recount unread articles.
 * Location fixes, call state and article counts are written to default SharedPreferences, where
 * other screens read them. Each API call reads the base URL and Basic-auth credentials from
 * SecurePreferences and goes onto the one queue from AppDelegate, so results arrive later on
 * callbacks. getGPSPermissions may stop at a permission request; onRequestPermissionsResult calls
 * it again once granted, and onDestroy unregisters what it started.
 */
package gr.cytaza.safebackhomecustomers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: network check, the options menu, the user's position, cancelling a call,
 * the open call status, the unread newsletter count and an image loader.
 */
public class MyFragment extends Fragment {

    /**
     * "1" once a location fix has been stored in latitude/longitude.
     */
    public String got_location = "0";
    /**
     * Assigned only after permission is held in getGPSPermissions; it stays null otherwise, which
     * is why onDestroy checks it before unregistering.
     */
    LocationManager locationManager;
    /**
     * One listener serves both providers, so the single removeUpdates call in onDestroy stops
     * updates from GPS and network together.
     */
    LocationListener locationListener;

    /**
     * Needs an attached fragment, since getContext is used directly to reach the connectivity
     * service.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A device with no active network gives a null NetworkInfo, which is checked first so
        // isConnected is never called on null and the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Closes the options menu before another screen replaces this one.
     */
    public void hideMenuItems() {
        // Does nothing when the host is not MainActivity or its menu field has not been set yet.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).menu != null) {
            ((MainActivity) getActivity()).menu.close();
        }
    }

    /**
     * Asks for ACCESS_FINE_LOCATION when missing; with it, listens to the GPS and network
     * providers. Each fix is stored as latitude/longitude, the last known one as
     * last_latitude/last_longitude.
     */
    public void getGPSPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1. The method returns without listening; the answer comes back through
            // onRequestPermissionsResult, which re-enters this method when the permission is
            // granted.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Coordinates are stored as strings through String.valueOf, so 37.98 becomes
                // "37.98"; apply writes them asynchronously.
                SP.edit().putString("latitude", String.valueOf(location.getLatitude()))
                        .putString("longitude", String.valueOf(location.getLongitude())).apply();
                // Set on the first fix and never set back to "0" anywhere in this class.
                got_location = "1";
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        // Both providers feed the same listener with zero minimum time and distance, so every
        // update from either one overwrites latitude/longitude, and the stored pair is whichever
        // reported last.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            // When both providers have a last known position, the network one wins because it is
            // handled in the later pass of the loop.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                SP.edit().putString("last_latitude", String.valueOf(last.getLatitude()))
                        .putString("last_longitude", String.valueOf(last.getLongitude())).apply();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked because only one permission was requested. An empty
        // array, which is returned when the request is interrupted, leaves location off.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getGPSPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Removes the shared listener from both providers at once.
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Asks the server to set the call to status "4". On a nonzero "count" it clears the stored
     * call and returns to the map. Offline, nothing is sent and the user sees nothing.
     */
    public void cancelCall(final String CustomerCallID)
    {
        if (isNetworkAvailable()) {
            // The dialog is dismissed in both the success and the error callback, so it cannot be
            // left on screen once the request ends.
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String cUrl = api_url + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject jsonBody  = new JSONObject();
            try {
                jsonBody.put("status", "4");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            final JsonObjectRequest vRequest = new JsonObjectRequest(Request.Method.POST, cUrl, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    // A screen left meanwhile goes no further.
                    if (!isAdded()) return;
                    try {
                        // getString throws when "count" is absent; the catch below then leaves the
                        // stored call untouched. "0" also leaves it untouched, and any other value
                        // clears it.
                        if(!response.getString("count").toString().equals("0")) {
                            SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = user_settings.edit();
                            // Both keys are reset to "0" before the screen changes to the map.
                            editor.putString("CustomerCallID", "0");
                            editor.putString("response_value", "0");
                            editor.apply();

                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            MapActivity mapfragment = new MapActivity();
                            fragT.replace(R.id.content_fragment, mapfragment);
                            // commitAllowingStateLoss is used because the response can arrive
                            // after the activity has saved its state, where a plain commit would
                            // throw IllegalStateException.
                            fragT.commitAllowingStateLoss();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged; apart from the dialog closing, the user gets no
                    // message.
                    progress.dismiss();
                    error.printStackTrace();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley calls getHeaders when it sends the request, so the credentials stored
                    // at that moment are the ones used.
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String credentials = api_username + ":" + api_password;

                    // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise
                    // split the Authorization header.
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);

                    return params;
                }

            };

            // Add the request to the RequestQueue.
            RequestQueue queue = AppDelegate.getRequestQueue();
            queue.add(vRequest);
        }
    }

    /**
     * Stores the customer's open call (GET /api/customer_calls/status/{UserID}) under the
     * response_* preferences that MapActivity.getMapStatus reads.
     */
    public void getCallsStatus(String UserID) {
        // The context is captured once at call time, and the callbacks write through it even if
        // the fragment has detached by then.
        final Context context = getContext();
        String url = SecurePreferences.getStringValue(context, "api_url", "") + "/api/customer_calls/status/" + UserID;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // optString falls back to "0" for a missing field, so every response rewrites all
                // four keys, even when some fields are absent.
                editor.putString("response_value", response.optString("value", "0"));
                editor.putString("response_value_sub", response.optString("value_sub", "0"));
                editor.putString("response_open_call", response.optString("open_call", "0"));
                editor.putString("response_open_call_driver", response.optString("open_call_driver", "0"));
                editor.apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the response_* keys keep their previous values.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String auth = SecurePreferences.getStringValue(context, "api_username", "") + ":" + SecurePreferences.getStringValue(context, "api_password", "");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        RequestQueue queue = AppDelegate.getRequestQueue();
        queue.add(jsonObjectRequest);
    }

    /**
     * Counts the stored article ids (articles_ids) missing from articles_ids_viewed, stores the
     * count as articles_unread and refreshes the menu, whose newsletter title shows it.
     */
    public void checkUnread() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        int unread = 0;
        try {
            // A missing key parses as "[]", so with no stored articles the count is 0.
            JSONArray ids = new JSONArray(SP.getString("articles_ids", "[]"));
            JSONArray viewed = new JSONArray(SP.getString("articles_ids_viewed", "[]"));
            // Each id is compared against every viewed id, and duplicate ids are counted once per
            // occurrence. For example, ids ["1","2","3"] with viewed ["2"] give unread = 2.
            for (int i = 0; i < ids.length(); i++) {
                boolean seen = false;
                for (int j = 0; j < viewed.length(); j++) {
                    if (ids.optString(i).equals(viewed.optString(j))) {
                        seen = true;
                    }
                }
                if (!seen) {
                    unread++;
                }
            }
        } catch (Exception e) {
            // If the JSON is malformed, the count reached before the failure is stored; a bad
            // articles_ids string stores 0.
            e.printStackTrace();
        }
        SP.edit().putInt("articles_unread", unread).apply();
        // Rebuilds the options menu so the newsletter title picks up the new articles_unread
        // value. getActivity must be non-null here, so this only runs while attached.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Loads a bitmap from a URL into the view; the view keeps its image when the load fails.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The view is held until the task finishes, and the bitmap is set on it on the UI thread.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is loaded. try-with-resources closes the stream on success and on
            // failure.
            try (InputStream in = new URL(urls[0]).openStream()) {
                // decodeStream returns null for data it cannot decode, and onPostExecute then
                // skips the update.
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                bmImage.setImageBitmap(result);
            }
        }
    }
}
