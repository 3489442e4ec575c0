/*
 * Adapts the shared list of Payments to a ListView. Each row shows date, order, transaction and an
 * amount converted from hundredths into a value with two decimals.
 */
package gr.cytaza.safebackhomecustomers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentsAdapter extends BaseAdapter {

    /**
     * Replaced by the caller's list in the constructor, so the adapter shows that same list and
     * does not copy it.
     */
    private List<Payments> payments = new ArrayList<>();

    private PaymentsActivity activity;
    public PaymentsAdapter(List<Payments> payment, PaymentsActivity myFragment) {
        this.payments = payment;
        this.activity = myFragment;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int position) {
        return payments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Each call inflates a fresh row view.
        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_adapter_item, viewGroup, false);

        Payments myPayments = payments.get(position);

        // A non-numeric amount makes parseFloat throw here, and nothing in this method catches it.
        Float payment_value = Float.parseFloat(myPayments.getPaymentAmount());
        // An amount of "1250" becomes 12.50, printed as "12.50". The format follows the default
        // locale, so the separator can be a comma.
        String payment_text = String.format("%.2f", (payment_value / 100f));

        ((TextView)result.findViewById(R.id.date)).setText(myPayments.getPaymentDate());
        ((TextView)result.findViewById(R.id.order)).setText(myPayments.getPaymentOrder());
        ((TextView)result.findViewById(R.id.amount)).setText(payment_text);
        ((TextView)result.findViewById(R.id.transaction)).setText(myPayments.getPaymentTransaction());
        return result;
    }
}
