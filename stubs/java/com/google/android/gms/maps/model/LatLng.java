// Stand-in for the Maps SDK (needs AndroidX and Google Play services, not available here): a point; android-maps-utils' PolyUtil builds these.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
