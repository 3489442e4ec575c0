// Stand-in for the Places SDK (a Google server, not reachable here): opens AutocompleteActivity and reads its result extras.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String FIELDS = "places_fields";
    static final String NAME = "places_name";
    static final String ADDRESS = "places_address";
    static final String LAT = "places_lat";
    static final String LNG = "places_lng";
    static final String STATUS = "places_status";

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra(LAT)
                ? new LatLng(intent.getDoubleExtra(LAT, 0), intent.getDoubleExtra(LNG, 0)) : null;
        return new Place(intent.getStringExtra(NAME), intent.getStringExtra(ADDRESS), latLng);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getStringExtra(STATUS));
    }

    public static class IntentBuilder {
        private final ArrayList<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = new ArrayList<>(fields);
        }

        // Only builds the Intent: the caller starts it from its activity, so no new task is needed.
        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putExtra(FIELDS, fields);
        }
    }
}
