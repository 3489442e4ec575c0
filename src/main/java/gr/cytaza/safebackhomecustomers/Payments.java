/*
 * Holds one row of payment history as plain strings. PaymentsActivity fills it from the server
 * JSON, and PaymentsAdapter reads it through the getters to draw a list row.
 */
package gr.cytaza.safebackhomecustomers;

public class Payments {
    String payment_id;
    /**
     * Taken unchanged from the server's created_at field and shown exactly as received.
     */
    String payment_date;
    String payment_order;
    /**
     * Kept in hundredths as received. The adapter divides it by 100 only when displaying it.
     */
    String payment_amount;
    String payment_transaction;
    public Payments(String id, String date, String order, String amount, String transaction) {
        this.payment_id = id;
        this.payment_date = date;
        this.payment_order = order;
        this.payment_amount = amount;
        this.payment_transaction = transaction;
    }

    public String getPaymentID() {
        return this.payment_id;
    }
    public String getPaymentDate() {
        return this.payment_date;
    }
    public String getPaymentOrder() {
        return this.payment_order;
    }
    public String getPaymentAmount() {
        return this.payment_amount;
    }
    public String getPaymentTransaction() {
        return this.payment_transaction;
    }
}
