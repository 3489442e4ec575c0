package gr.cytaza.safebackhomecustomers;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown while the customer's call waits for a driver. Cancelling returns to the map; a
 * matching "driver-responded" event moves to the driver-responded screen.
 */
public class WaitingResponseActivity extends MyFragment {
    Pusher pusher;
    Channel channel;
    String CustomerCallIDtoCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  inflater.inflate(R.layout.activity_waiting_response, container, false);

        Bundle bundle = getArguments();
        if (bundle!=null) {
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
        }

        View btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //This code runs on button cancel click
                cancelCall(CustomerCallIDtoCheck);
            }
        });

        //============= PUSHER SECTION START ==============//
        PusherOptions options;

        options = new PusherOptions();
        options.setCluster("eu");

        pusher = new Pusher("YOUR_PUSHER_APP_KEY",options);
        pusher.connect();

        channel = pusher.subscribe("events");

        channel.bind("driver-responded", new SubscriptionEventListener() {
            @Override
            public void  onEvent(String channelName, final String eventName, final String data) {
                try {
                    JSONObject dataJSON = new JSONObject(data);
                    JSONObject DriverInfo = dataJSON.getJSONObject("driver");
                    JSONObject CustomerCallInfo  = dataJSON.getJSONObject("customer_call");

                    final String DriverID       = DriverInfo.getString("id");
                    final String DriverName     = DriverInfo.getString("firstname") + " " + DriverInfo.getString("lastname");
                    final String CustomerCallID = CustomerCallInfo.getString("id");
                    final String EstimatedWait  = CustomerCallInfo.getString("estimated_wait");
                    if (CustomerCallID.equals(CustomerCallIDtoCheck)) {
                        //A driver responded to this call
                        try {
                            hideMenuItems();
                            FragmentManager fragM = getFragmentManager();
                            FragmentTransaction fragT = fragM.beginTransaction();
                            fragT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            DriverRespondedActivity dr_fragment = new DriverRespondedActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", CustomerCallID);
                            bundle.putString("DriverID", DriverID);
                            bundle.putString("DriverName", DriverName);
                            bundle.putString("EstimatedWait", EstimatedWait);
                            dr_fragment.setArguments(bundle);
                            fragT.replace(R.id.content_fragment, dr_fragment);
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

        return view;
    }
}
