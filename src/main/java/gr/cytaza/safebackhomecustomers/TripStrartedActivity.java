package gr.cytaza.safebackhomecustomers;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown during the trip: the driver, the destination and the estimated duration. The
 * customer can phone the driver. A matching "trip-ended" event clears the stored call and opens
 * the receipt.
 */
public class TripStrartedActivity extends MyFragment {
    Pusher pusher;
    Channel channel;
    String CustomerCallIDtoCheck;
    String DriverID;
    String DriverMobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  inflater.inflate(R.layout.activity_trip_started, container, false);

        TextView driver_name = view.findViewById(R.id.driver_name);
        TextView destination = view.findViewById(R.id.trip_started_destination);
        TextView estimated_duration = view.findViewById(R.id.trip_started_duration);
        ImageView driver_avatar = view.findViewById(R.id.driver_avatar);
        ImageView driver_mobile     = view.findViewById(R.id.driver_mobile);

        driver_avatar.setImageResource(R.drawable.avatar);

        Bundle bundle = getArguments();
        if (bundle!=null) {
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
            DriverID     = bundle.getString("DriverID", "0");
            DriverMobile   = bundle.getString("DriverMobile", "0");

            driver_name.setText(bundle.getString("DriverName", "0"));
            destination.setText(String.format(getResources().getString(R.string.activity_receipt_to), bundle.getString("Destination", "0")));
            // EstimatedDuration is in seconds and must be a whole number as text.
            estimated_duration.setText(String.format(getResources().getString(R.string.activity_receipt_duration),
                    ApiHelper.DurationToText(getContext(), Integer.parseInt(bundle.getString("EstimatedDuration", "0")))));

            //Load the driver's avatar
            String cUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String cUrl2 = cUrl + "/images/users/user_" + DriverID + ".png";

            new MyFragment.DownloadImageTask(driver_avatar)
                    .execute(cUrl2);
        }

        //============= PUSHER SECTION START ==============//
        PusherOptions options;

        options = new PusherOptions();
        options.setCluster("eu");

        pusher = new Pusher("YOUR_PUSHER_APP_KEY",options);
        pusher.connect();

        channel = pusher.subscribe("events");

        channel.bind("trip-ended", new SubscriptionEventListener() {
            @Override
            public void  onEvent(String channelName, final String eventName, final String data) {
                try {
                    JSONObject dataJSON = new JSONObject(data);
                    JSONObject CustomerCallInfo  = dataJSON.getJSONObject("customer_call");

                    final String CustomerCallID = CustomerCallInfo.getString("id");
                    if (CustomerCallID.equals(CustomerCallIDtoCheck)) {
                        //The trip for this call has ended
                        try {
                            SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = user_settings.edit();
                            editor.putString("CustomerCallID", "0");
                            editor.putString("response_value", "0");
                            editor.apply();

                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            ReceiptActivity receipt_fragment = new ReceiptActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", CustomerCallID);
                            receipt_fragment.setArguments(bundle);
                            fragT.replace(R.id.content_fragment, receipt_fragment);
                            fragT.commit();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //============= PUSHER SECTION END ==============//

        driver_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + DriverMobile));
                if (ContextCompat.checkSelfPermission(TripStrartedActivity.this.getActivity(), Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(TripStrartedActivity.this.getActivity(), new String[] {Manifest.permission.CALL_PHONE},10);
                else
                    try {
                        startActivity(callIntent);
                    }
                    catch (java.lang.SecurityException e) {
                        e.printStackTrace();
                    }
            }
        });

        return view;
    }

}
