/*
 * Holds one locker's ID, label and tag as strings, set once in the constructor and read through
 * getters; the fields themselves are package-visible.
 */
package gr.cytaza.safebackhomecustomers;

public class Lockers {
    String locker_id;
    String locker_label;
    String locker_TAG;

    public Lockers(String locker_id, String locker_label, String locker_TAG) {
        this.locker_id = locker_id;
        this.locker_label = locker_label;
        this.locker_TAG = locker_TAG;
    }
    public String getLockerID() {
        return locker_id;
    }
    public String getLockerTAG() {
        return locker_TAG;
    }
    public String getLockerLabel() {
        return locker_label;
    }
}
