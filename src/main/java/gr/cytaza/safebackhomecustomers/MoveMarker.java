/*
 * Lets the user pick a position on a map and returns it to the caller as "address", "latitude" and
 * "longitude" string extras. The selection starts as the stored device location. A map tap
 * replaces it and starts a background reverse-geocode that fills in the address, and the select
 * button returns whatever is selected at that moment. Choosing a place through the Places
 * autocomplete screen bypasses the map and finishes immediately with that place's address and
 * coordinates.
 */
package gr.cytaza.safebackhomecustomers;

import afu.org.checkerframework.checker.nullness.qual.Nullable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoveMarker extends AppCompatActivity implements OnMapReadyCallback {

    int getMyLocation = 1;
    GoogleMap map;
    Marker marker;
    ArrayList markerPoints = new ArrayList();
    /**
     * MyLat/MyLng centre the first view; SelectedLat/SelectedLng/SelectedAddress are what the
     * select button returns.
     */
    String SelectedAddress, SelectedLat, SelectedLng,  MyLat, MyLng;
    PlacesFieldSelector fieldSelector;
    int NEW_PLACE_PICKER_REQUEST = 12345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.move_marker);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_support);
        mapFragment.getMapAsync(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        MyLat = prefs.getString("latitude", "0");
        MyLng = prefs.getString("longitude", "0");
        String Last_latitude, Last_longitude;
        Last_latitude = prefs.getString("last_latitude", "0");
        Last_longitude = prefs.getString("last_longitude", "0");

        // Same fallback rule: last-known coordinates replace the current ones only when both
        // current values are "0" and both last values are not.
        if(!(Last_latitude.equals("0")) && !(Last_longitude.equals("0")) && MyLat.equals("0") && MyLng.equals("0")) {
            MyLat = Last_latitude;
            MyLng = Last_longitude;
        }

        // Seeding the selection means that pressing select without tapping returns the stored
        // location, with a null address because SelectedAddress has not been set yet.
        SelectedLat = MyLat;
        SelectedLng = MyLng;

        Button select_position = (Button) findViewById(R.id.select_position);
        select_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // After a tap the address is "-" until the geocoder result arrives, so an early
                // press returns "-".
                intent.putExtra( "address", SelectedAddress);
                intent.putExtra( "latitude", String.valueOf(SelectedLat));
                intent.putExtra( "longitude", String.valueOf( SelectedLng ));
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        EditText btn_select_destination = (EditText) findViewById( R.id.btn_select_destination );
        btn_select_destination.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Places must be initialised before the autocomplete intent is built.
                if(!Places.isInitialized()) {
                    Places.initialize(AppDelegate.getContext(), "YOUR_PLACES_API_KEY");
                }
                fieldSelector = new PlacesFieldSelector();
                Intent intent =
                        new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fieldSelector.getAllFields())
                                .build(AppDelegate.getContext());
                startActivityForResult( intent, NEW_PLACE_PICKER_REQUEST );
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // An autocomplete pick ends this screen straight away with the place's address and
        // coordinates, without touching the map; any other result code leaves the screen open.
        if (requestCode == NEW_PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent( data );
                LatLng latLng = place.getLatLng();
                Intent intent = new Intent();
                intent.putExtra( "address", place.getAddress() );
                // The coordinate is sent as a decimal string, so 37.9838 becomes "37.9838".
                intent.putExtra( "latitude", String.valueOf( latLng.latitude ) );
                intent.putExtra( "longitude", String.valueOf( latLng.longitude ) );
                setResult( RESULT_OK, intent );
                finish();
            }
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Runs on the main thread once the map is ready. MyLat/MyLng must parse as doubles here,
        // or parseDouble throws.
        LatLng loc = new LatLng( Double.parseDouble( MyLat), Double.parseDouble( MyLng ) );
        map.moveCamera( CameraUpdateFactory.newLatLng( loc ) );
        map.animateCamera( CameraUpdateFactory.zoomTo( 16 ) );
        map.setMapStyle( MapStyleOptions.loadRawResourceStyle(getBaseContext(), R.raw.style_json));

        // Each tap replaces the single marker, recentres at zoom 16 and becomes the selection.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                markerPoints.add(point);
                map.clear();
                marker = map.addMarker( new MarkerOptions().position(point).icon( BitmapDescriptorFactory.fromResource( R.drawable.select_marker)) );
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(marker.getPosition());
                map.animateCamera( CameraUpdateFactory.newLatLngZoom( new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 16) );

                SelectedLat = String.valueOf( marker.getPosition().latitude );
                SelectedLng = String.valueOf( marker.getPosition().longitude );
                SelectedAddress = "-";

                final Geocoder geocoder;
                geocoder = new Geocoder( AppDelegate.getContext(), Locale.getDefault());
                // Captures this tap's coordinates for the stale-result check below.
                final String lat = SelectedLat, lng = SelectedLng;

                // The lookup may wait on the network, so it runs on its own thread. Its address is
                // kept only while this point is still the selected one.
                new Thread(new Runnable() {
                    public void run() {
                        try
                        {
                            // Asks for at most one result.
                            final List<Address> addresses = geocoder.getFromLocation( Double.parseDouble(lat), Double.parseDouble(lng), 1);
                            if (addresses != null && !addresses.isEmpty())
                            {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Runs on the UI thread like the tap handler, so a newer
                                        // tap wins. For example, with tap A and then tap B before
                                        // A's lookup ends, A's address is dropped.
                                        if (lat.equals(SelectedLat) && lng.equals(SelectedLng)) {
                                            SelectedAddress = addresses.get(0).getAddressLine(0);
                                        }
                                    }
                                });
                            }
                        }
                        catch (IOException e)
                        {
                            // On IOException the address stays "-".
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }
}
