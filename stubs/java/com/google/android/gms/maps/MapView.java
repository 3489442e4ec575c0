// Stand-in for the Maps SDK (needs AndroidX and Google Play services, not available here): a type only, no caller creates one.
package com.google.android.gms.maps;

public class MapView {
}
