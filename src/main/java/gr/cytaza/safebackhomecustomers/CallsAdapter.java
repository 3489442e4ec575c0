/*
 * Turns each Calls entry into a row showing its date, start and end addresses and formatted cost.
 * The list is the one CallsActivity hands in, so the count and items follow that list, and an
 * item's id is its position.
 */
package gr.cytaza.safebackhomecustomers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the calls list passed in (shared by reference); each position inflates a fresh row.
 */
public class CallsAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list.
     */
    private List<Calls> calls = new ArrayList<>();

    private CallsActivity activity;
    public CallsAdapter(List<Calls> calls, CallsActivity myFragment) {
        this.calls = calls;
        this.activity = myFragment;
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // convertView is ignored, so a new row is inflated on every call.
        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.calls_adapter_item, viewGroup, false);

        Calls myCalls = calls.get(position);

        // Cost arrives in hundredths, so "1250" shows as 12.50.
        Float cost_value = Float.parseFloat(myCalls.getCost());
        // "%.2f" formats with the default locale, so the decimal mark may be a comma. A cost
        // string that is not a number makes parseFloat throw.
        String cost_text = String.format("%.2f", (cost_value / 100f)) + " " + result.getResources().getString(R.string.activity_euro);

        ((TextView)result.findViewById(R.id.calls_date)).setText(myCalls.getDate());
        ((TextView)result.findViewById(R.id.calls_from)).setText(myCalls.getStartAddress());
        ((TextView)result.findViewById(R.id.calls_to)).setText(myCalls.getEndAddress());
        ((TextView)result.findViewById(R.id.calls_cost)).setText(cost_text);
        return result;
    }
}
