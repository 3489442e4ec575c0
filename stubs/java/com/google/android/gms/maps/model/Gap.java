// Stand-in for the Maps SDK (needs AndroidX and Google Play services, not available here): a blank stretch of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
