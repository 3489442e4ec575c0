// Stand-in for the Maps SDK (needs AndroidX and Google Play services, not available here): one dash or gap of a stroke pattern, its length in pixels.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
