// Stand-in for the Maps SDK (needs AndroidX and Google Play services, not available here): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
