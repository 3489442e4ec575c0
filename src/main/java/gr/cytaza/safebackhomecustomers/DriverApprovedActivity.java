/*
 * Shows the accepted driver and the ride details from the fragment arguments, and lets the
 * customer phone the driver or cancel the call. onCreateView copies the call id and the driver's
 * id, name and mobile into fields. The cancel dialog, the phone button and the event listener read
 * these later. A "driver-arrived" event on the Pusher "events" channel whose customer_call id
 * equals CustomerCallIDtoCheck replaces this fragment with DriverArrivedActivity. The event's
 * driver and call data go with it, and events for other calls are ignored.
 */
package gr.cytaza.safebackhomecustomers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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
 * Screen shown once the customer has accepted the driver: the driver, the estimated arrival, the
 * ride's addresses, help flag and estimated cost. The customer can phone the driver or cancel. It
 * moves to the driver-arrived screen when a matching "driver-arrived" event arrives.
 */
public class DriverApprovedActivity extends MyFragment {
    /**
     * Created and connected in onCreateView and kept, together with its channel, in these fields.
     */
    Pusher pusher;
    Channel channel;
    /**
     * Each event's customer_call.id is compared with this value. It stays null when the fragment
     * has no arguments, so then no event matches.
     */
    String CustomerCallIDtoCheck;
    String DriverID;
    String DriverName;
    /**
     * Read when the phone icon is tapped, to build the tel: URI.
     */
    String DriverMobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  inflater.inflate(R.layout.activity_driver_approved, container, false);

        TextView driver_name = view.findViewById(R.id.driver_name);
        TextView estimated_wait = view.findViewById(R.id.estimated_wait);
        TextView start_address = view.findViewById(R.id.driver_approved_start);
        TextView end_address = view.findViewById(R.id.driver_approved_end);
        TextView need_help = view.findViewById(R.id.driver_approved_help);
        TextView estimated_cost = view.findViewById(R.id.driver_approved_cost);
        ImageView driver_avatar = view.findViewById(R.id.driver_avatar);
        ImageView driver_mobile     = view.findViewById(R.id.driver_mobile);

        driver_avatar.setImageResource(R.drawable.avatar);

        Bundle bundle = getArguments();
        // Without arguments, the labels keep their layout text and no cancel handler or avatar
        // download is set up. The Pusher listener and the phone button are still wired below.
        if (bundle!=null) {
            // Each missing key falls back to "0".
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
            DriverID     = bundle.getString("DriverID", "0");
            DriverName   = bundle.getString("DriverName", "0");
            DriverMobile   = bundle.getString("DriverMobile", "0");

            TextView cancel_call           = view.findViewById(R.id.cancel_call);
            cancel_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
                    alertDialog.setTitle(v.getResources().getString(R.string.activity_cancel_call));
                    alertDialog.setMessage(v.getResources().getString(R.string.activity_sure_to_cancel));
                    alertDialog.setIcon(R.drawable.location_delete);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, v.getResources().getString(R.string.code_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button passes the stored call id to
                                    // cancelCall.
                                    cancelCall(CustomerCallIDtoCheck);
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, v.getResources().getString(R.string.code_cancel),
                            new DialogInterface.OnClickListener() {
                                // Empty handler: the dialog just closes.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
            });

            driver_name.setText(DriverName);
            // Each label resource is a format string that takes the argument's value, with "0"
            // when the key is absent.
            estimated_wait.setText(String.format(getResources().getString(R.string.ride_estimated_arrival), bundle.getString("EstimatedArrival", "0")));
            start_address.setText(String.format(getResources().getString(R.string.activity_receipt_from), bundle.getString("StartAddress", "0")));
            end_address.setText(String.format(getResources().getString(R.string.activity_receipt_to), bundle.getString("EndAddress", "0")));
            // Only "1" means help is needed. Any other value, including a missing key, shows the
            // "no" text.
            if (bundle.getString("NeedHelp", "0").equals("1")) {
                need_help.setText(getResources().getString(R.string.ride_help_yes));
            }
            else {
                need_help.setText(getResources().getString(R.string.ride_help_no));
            }
            // The cost comes in hundredths: "1250" shows as "12.50".
            estimated_cost.setText(String.format("%.2f", Double.parseDouble(bundle.getString("EstimatedCost", "0")) / 100) + " " + getResources().getString(R.string.activity_euro));

            //Load the driver's avatar
            String cUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Built from api_url and the driver id. For example, driver "17" gives
            // <api_url>/images/users/user_17.png.
            String cUrl2 = cUrl + "/images/users/user_" + DriverID + ".png";

            // The ImageView and URL go to MyFragment.DownloadImageTask. The avatar drawable set
            // earlier is what the view holds before that.
            new MyFragment.DownloadImageTask(driver_avatar)
                    .execute(cUrl2);
        }

        //============= PUSHER SECTION START ==============//
        PusherOptions options;

        options = new PusherOptions();
        // The cluster has to match the one the Pusher app key belongs to.
        options.setCluster("eu");

        pusher = new Pusher("YOUR_PUSHER_APP_KEY",options);
        pusher.connect();

        // Every event arrives on the shared "events" channel, so the listener filters by call id.
        channel = pusher.subscribe("events");

        channel.bind("driver-arrived", new SubscriptionEventListener() {
            @Override
            public void  onEvent(String channelName, final String eventName, final String data) {
                try {
                    // The payload must hold "driver" with id, firstname, lastname and mobile, and
                    // "customer_call" with id and estimated_arrival. Any missing key throws a
                    // JSONException, which is printed, and the event is dropped.
                    JSONObject dataJSON = new JSONObject(data);
                    JSONObject DriverInfo = dataJSON.getJSONObject("driver");
                    JSONObject CustomerCallInfo  = dataJSON.getJSONObject("customer_call");

                    final String DriverID       = DriverInfo.getString("id");
                    // The name shown on the next screen is "firstname lastname", joined with a
                    // single space.
                    final String DriverName     = DriverInfo.getString("firstname") + " " + DriverInfo.getString("lastname");
                    final String DriverMobile   = DriverInfo.getString("mobile");
                    final String CustomerCallID = CustomerCallInfo.getString("id");
                    final String EstimatedArrival = CustomerCallInfo.getString("estimated_arrival");
                    // Ids are compared as strings, so "42" matches only "42".
                    if (CustomerCallID.equals(CustomerCallIDtoCheck)) {
                        //The driver has arrived for this call
                        try {
                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            DriverArrivedActivity driver_arrived_fragment = new DriverArrivedActivity();
                            // The next screen gets the event's values, not the ones in this
                            // fragment's arguments.
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", CustomerCallID);
                            bundle.putString("DriverID", DriverID);
                            bundle.putString("DriverName", DriverName);
                            bundle.putString("DriverMobile", DriverMobile);
                            bundle.putString("EstimatedArrival", EstimatedArrival);
                            driver_arrived_fragment.setArguments(bundle);
                            fragT.replace(R.id.content_fragment, driver_arrived_fragment);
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
                // If CALL_PHONE is not yet granted, a tap only asks for it with request code 10
                // and does not dial. A later tap, once it is granted, places the call.
                if (ContextCompat.checkSelfPermission(DriverApprovedActivity.this.getActivity(), Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(DriverApprovedActivity.this.getActivity(), new String[] {Manifest.permission.CALL_PHONE},10);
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
