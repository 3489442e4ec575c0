/*
 * Holds one call record received as strings: driver, date, help, cost, duration, distance, parking
 * flag and coordinates, start and end addresses and coordinates, and a polyline. Getters return
 * the stored values as given, except getDate, which reformats the stored timestamp from year-first
 * to day-first on each call.
 */
package gr.cytaza.safebackhomecustomers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Calls {

    /**
     * All values, numbers and flags included, stay strings as received; nothing here parses or
     * checks them.
     */
    String id;
    String driver_name;
    String date;
    String help;
    String cost;
    String duration;
    String distance;
    String has_parking;
    String status;
    String parking_lat;
    String parking_lng;
    String start_address;
    String start_lat;
    String start_lng;
    String end_address;
    String end_lat;
    String end_lng;
    String polyline;

    /**
     * The 18 parameters are stored in this order without checks, so callers must pass them in the
     * same order; a swapped pair still compiles because all of them are strings.
     */
    public Calls(String id, String driver_name, String date, String help, String cost, String duration, String distance, String has_parking, String status, String parking_lat, String parking_lng, String start_address, String start_lat, String start_lng, String end_address, String end_lat, String end_lng, String polyline) {
        this.id = id;
        this.driver_name = driver_name;
        this.date = date;
        this.help = help;
        this.cost = cost;
        this.duration = duration;
        this.distance = distance;
        this.has_parking = has_parking;
        this.status = status;
        this.parking_lat = parking_lat;
        this.parking_lng = parking_lng;
        this.start_address = start_address;
        this.start_lat = start_lat;
        this.start_lng = start_lng;
        this.end_address = end_address;
        this.end_lat = end_lat;
        this.end_lng = end_lng;
        this.polyline = polyline;
    }

    public String getID() {
        return this.id;
    }

    public String getDriverName() {
        return this.driver_name;
    }

    public String getDate() {
        // Reformats on every call and returns null when the stored date does not parse.
        return changeDateFormat(this.date);
    }

    public String getHelp() {
        return this.help;
    }

    public String getCost() {
        return this.cost;
    }

    public String getDuration() { return this.duration; }

    public String getDistance() {
        return this.distance;
    }

    public String getHasParking() { return this.has_parking; }

    public String getStatus() {
        return this.status;
    }

    public String getParkingLat() {
        return this.parking_lat;
    }

    public String getParkingLng() {
        return this.parking_lng;
    }

    public String getStartAddress() {
        return this.start_address;
    }

    public String getStartLat() {
        return this.start_lat;
    }

    public String getStartLng() {
        return this.start_lng;
    }

    public String getEndAddress() {
        return this.end_address;
    }

    public String getEndLat() {
        return this.end_lat;
    }

    public String getEndLng() {
        return this.end_lng;
    }

    public String getPolyline() {
        return this.polyline;
    }

    public String changeDateFormat(String origindateString) {
        String origin_format = "yyyy-MM-dd HH:mm:ss";
        String destination_format = "dd-MM-yyyy HH:mm:ss";
        // Both patterns use the default locale and time zone, so only the field order changes: day
        // and year swap places around the dashes while the time stays the same.
        SimpleDateFormat origin_dateFormat = new SimpleDateFormat(origin_format);
        SimpleDateFormat destination_dateFormat = new SimpleDateFormat(destination_format);

        String originDate = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing, and any text after a matched timestamp
            // is ignored.
            Date date = origin_dateFormat.parse(origindateString);
            originDate = destination_dateFormat.format(date);
        } catch (ParseException e) {
            // On a parse failure the trace is printed and null is returned.
            e.printStackTrace();
        }

        return originDate;
    }
}
