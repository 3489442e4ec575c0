/*
 * Lists lockers by label for a new rental. Tapping a row stores that locker's tag and ID in the
 * default shared preferences under LockerTAG and LockerID. It then begins and commits a fragment
 * transaction through the owning rental fragment's manager.
 */
package gr.cytaza.safebackhomecustomers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LockersAdapter extends BaseAdapter {
    private List<Lockers> lockers = new ArrayList<>();
    /**
     * The owning rental fragment, whose fragment manager runs the transaction after a tap.
     */
    private NewRentalActivity activity;

    public LockersAdapter(List<Lockers> lockers, NewRentalActivity activity) {
        this.lockers = lockers;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return lockers.size();
    }
    @Override
    public Object getItem(int position) {
        return lockers.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, not locker IDs; the locker ID is read from the item itself on tap.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.lockers_adapter_item, parent, false);
        final Lockers item = lockers.get(position);

		TextView locker_label = (TextView)result.findViewById(R.id.locker_label);
        locker_label.setText(item.getLockerLabel());

        LinearLayout locker_frame = (LinearLayout)result.findViewById(R.id.locker_frame);
        locker_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time from the item captured for this row, so each row writes its own
                // locker's values.
                final String locker_tag = item.getLockerTAG();
                final String locker_label = item.getLockerLabel();
                final String locker_id = item.getLockerID();

                // Save the LockerTAG
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(result.getContext());
                SharedPreferences.Editor editor = settings.edit();
                // toString on the tag or ID throws NullPointerException when either is null, so
                // every Lockers entry needs both set. apply() writes to disk in the background but
                // updates the in-memory preferences at once.
                editor.putString("LockerTAG", locker_tag.toString());
                editor.putString("LockerID", locker_id.toString());
                editor.apply();

                FragmentManager FragManager = activity.getFragmentManager();
                FragmentTransaction FragTransaction = FragManager.beginTransaction();
                FragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                Bundle args = new Bundle();
                args.putString("LockerTag", locker_tag);
                args.putString("LockerLabel", locker_label);
                FragTransaction.commit();
            }
        });
        return result;
    }
}
