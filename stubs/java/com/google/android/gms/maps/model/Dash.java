// Stand-in for the Maps SDK (needs AndroidX and Google Play services, not available here): a drawn stretch of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
