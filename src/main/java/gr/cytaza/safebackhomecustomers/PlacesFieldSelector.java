package gr.cytaza.safebackhomecustomers;

import com.google.android.libraries.places.api.model.Place;

import java.util.Arrays;
import java.util.List;

/**
 * The Place fields the pickers read from an autocomplete result.
 */
public class PlacesFieldSelector {

    public List<Place.Field> getAllFields() {
        return Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
    }
}
