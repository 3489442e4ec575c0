package gr.cytaza.safebackhomecustomers;

/**
 * Holds one saved location as the raw strings read from the server JSON.
 */
public class Locations {
    String id;
    String label;
    String lat;
    String lng;
    public Locations(String id, String label, String lat, String lng) {
        this.id = id;
        this.label = label;
        this.lat = lat;
        this.lng = lng;
    }

    public String getID() {
        return this.id;
    }
    public String getLabel() {
        return this.label;
    }
    public String getLat() {
        return this.lat;
    }
    public String getLng() {
        return this.lng;
    }
}
