/*
 * Lets the user choose one point on a map and hands its coordinates back to the calling screen as
 * the string extras "NewLat" and "NewLng". The map opens on the stored device location, or on an
 * existing location passed in the launching intent's extras, which also seeds the result. A point
 * is chosen either by tapping the map or through the Places autocomplete screen. Both paths clear
 * the map, draw a single marker and overwrite NewLat/NewLng, and the save button returns whatever
 * those fields hold last. A RESULT_OK result that arrives before the map is ready is parked in
 * pendingPlace and replayed from onMapReady.
 */
package gr.cytaza.safebackhomecustomers;

import afu.org.checkerframework.checker.nullness.qual.Nullable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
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
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MapPickerActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleApiClient mClient;
    int PLACE_PICKER_REQUEST;
    GoogleMap map;
    MapView mMapView;
    Marker marker;
    /**
     * Holds "1" until onMapReady finds launch extras, when it becomes "0".
     */
    String new_location = "1";
    int strokeColor, fillColor;
    String LocationID;
    /**
     * Each tapped point is appended here in tap order.
     */
    ArrayList markerPoints = new ArrayList();
    /**
     * Centre for the initial camera, kept as decimal strings; onMapReady parses them with
     * Double.parseDouble, so they must be numeric.
     */
    String MyLat, MyLng;
    Handler handler;
    Runnable runnable;
    /**
     * NewLat/NewLng are what the save button returns; SelectedLat/SelectedLng/SelectedAddress
     * track the last map tap and its reverse-geocoded address.
     */
    String SelectedAddress, SelectedLat, SelectedLng, NewLat, NewLng;
    PlacesFieldSelector fieldSelector;
    /**
     * Request code used when launching autocomplete and when onMapReady replays pendingPlace.
     */
    int NEW_PLACE_PICKER_REQUEST = 12345;
    // An autocomplete result that came back before onMapReady set the map (the screen was recreated
    // meanwhile); onMapReady shows it.
    Intent pendingPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_map_picker );
        Intent intent = getIntent();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
        // Stored coordinates come back as strings, with "0" when a key is absent.
        MyLat = prefs.getString("latitude", "0");
        MyLng = prefs.getString("longitude", "0");

        String Last_latitude, Last_longitude;
        Last_latitude = prefs.getString("last_latitude", "0");
        Last_longitude = prefs.getString("last_longitude", "0");

        // Falls back to the last known position only when both current values are "0" and both
        // last values are not. For example, latitude "0", longitude "0", last_latitude "37.9" and
        // last_longitude "23.7" give MyLat "37.9" and MyLng "23.7", while a current latitude of
        // "0" with longitude "23.7" keeps both.
        if(!(Last_latitude.equals("0")) && !(Last_longitude.equals("0")) && MyLat.equals("0") && MyLng.equals("0")) {
            MyLat = Last_latitude;
            MyLng = Last_longitude;
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById( R.id.map_support );
        // onMapReady is called later on the main thread, so map stays null until then and
        // onActivityResult has to cope with that.
        mapFragment.getMapAsync( this );

        LinearLayout address_bar = (LinearLayout) findViewById(R.id.banner);
        address_bar.setBackgroundColor(Color.parseColor("#C5000000"));

        final EditText btn_select_destination = (EditText) findViewById(R.id.btn_select_destination);
        btn_select_destination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated taps while the autocomplete screen opens
                btn_select_destination.setEnabled(false);

                // Re-enables the field 1500 ms later, whether or not the autocomplete screen has
                // opened.
                btn_select_destination.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_select_destination.setEnabled(true);
                    }
                }, 1500);

                // Places must be initialised in the process before an autocomplete intent can be
                // built.
                if(!Places.isInitialized()) {
                    Places.initialize(AppDelegate.getContext(), "YOUR_PLACES_API_KEY");
                }
                fieldSelector = new PlacesFieldSelector();
                Intent intent =
                        new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fieldSelector.getAllFields())
                                .build(AppDelegate.getContext());
                // The chosen place comes back through onActivityResult.
                startActivityForResult( intent, NEW_PLACE_PICKER_REQUEST );
            }
        } );

        final Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NewLat/NewLng stay null if there were no launch extras, no tap and no
                // autocomplete pick, and then null extras are returned.
                Log.wtf("MY LOG", "SAVE LAT: " + NewLat );
                Log.wtf("MY LOG", "SAVE LNG: " + NewLng );
                Intent intent = new Intent();
                intent.putExtra("NewLat",NewLat);
                intent.putExtra("NewLng",NewLng);
                setResult(RESULT_OK,intent);
                finish();
            }
        } );
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            handler.removeCallbacks(runnable);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // With RESULT_OK it reads a Place from data whatever requestCode is. If the map is not
        // ready, the intent is kept for onMapReady. Otherwise the marker, camera, NewLat/NewLng
        // and the address field are all updated from the place.
        if (resultCode == RESULT_OK && map == null) {
            pendingPlace = data;
        } else if (resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent( data );
            // The marker title is the localized place label, a colon, CRLF, the name and a blank
            // line; the snippet is the address label with the address on the next line.
            String stBuilder = String.format("%s:\r\n%s\r\n\r\n", getResources().getString(R.string.activity_place), place.getName());
            String address = String.format("%s:\n%s", getResources().getString(R.string.activity_address), place.getAddress());
            final LatLng latLng = place.getLatLng();
            // Clearing first keeps a single marker on the map.
            map.clear();
            marker = map.addMarker( new MarkerOptions().position( latLng ).title(stBuilder).snippet(address).icon( BitmapDescriptorFactory.fromResource( R.drawable.select_marker ) ) );
            // Zoom 16 matches the level used for map taps and for the initial view.
            map.moveCamera( CameraUpdateFactory.newLatLngZoom( latLng, 16 )  );
            Log.wtf( "MY LOG", "Google Place: " + place.getName() );
            Log.wtf( "MY LOG", "Google Address: " + place.getAddress() );
            Log.wtf( "MY LOG", "Google Latitude: " + latLng.latitude );
            Log.wtf( "MY LOG", "Google Longitude: " + latLng.longitude );
            // String.valueOf of a double keeps its full value, so 37.9838 becomes "37.9838".
            NewLat = String.valueOf( latLng.latitude );
            NewLng = String.valueOf( latLng.longitude );
            EditText btn_select_destination = (EditText) findViewById( R.id.btn_select_destination );
            // Shows the picked address in the same field that opens autocomplete.
            btn_select_destination.setText( place.getAddress() );

        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Status status = Autocomplete.getStatusFromIntent( data );
        }
        // Calls super so that fragments hosted here also see the result.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is only stored and set up when fine location permission is granted; otherwise
        // the else branch ends the screen at once.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map = googleMap;
            // First centres on the stored location; launch extras below may move the camera again.
            final LatLng loc = new LatLng( Double.parseDouble( MyLat ), Double.parseDouble( MyLng ) );
            map.moveCamera( CameraUpdateFactory.newLatLng( loc ) );
            map.animateCamera( CameraUpdateFactory.zoomTo( 16 ) );
            map.setMapStyle( MapStyleOptions.loadRawResourceStyle( AppDelegate.getContext(), R.raw.style_json ) );

            // Any extras at all mark an existing location being edited. Missing keys default to
            // "0", and to "-" for the label.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Log.wtf( "MY LOG","Bundle Not null");
                String MyLocationLabel = extras.getString("MyLocationLabel", "-");
                String MyLocationLat = extras.getString("MyLocationLat", "0");
                String MyLocationLng = extras.getString("MyLocationLng", "0");
                String MyLocationID = extras.getString("MyLocationID", "0");
                new_location = "0";

                // Seeding NewLat/NewLng means that saving without a new pick returns the location
                // passed in.
                NewLat = MyLocationLat;
                NewLng = MyLocationLng;
                LocationID = MyLocationID;

                // A non-numeric lat/lng extra throws from parseDouble. The catch then leaves the
                // map without that marker but lets the rest of the setup run.
                try {
                    LatLng myLocationLatlng_destination = new LatLng( Double.parseDouble( MyLocationLat ), Double.parseDouble( MyLocationLng ) );
                    marker = map.addMarker( new MarkerOptions().position( myLocationLatlng_destination ).title(MyLocationLabel).snippet(MyLocationLabel).icon( BitmapDescriptorFactory.fromResource( R.drawable.select_marker ) ) );
                    map.moveCamera( CameraUpdateFactory.newLatLng( myLocationLatlng_destination ) );
                    map.animateCamera( CameraUpdateFactory.zoomTo( 16 ) );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            map.setOnMapClickListener( new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    markerPoints.add(point);
                    map.clear();
                    marker = map.addMarker( new MarkerOptions().position( point ).icon( BitmapDescriptorFactory.fromResource( R.drawable.select_marker ) ) );
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include( marker.getPosition() );
                    Log.wtf("latitude", String.valueOf( marker.getPosition().latitude ));
                    Log.wtf("longitude", String.valueOf( marker.getPosition().longitude ));
                    map.animateCamera( CameraUpdateFactory.newLatLngZoom( new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 16 ) );

                    SelectedLat = String.valueOf( marker.getPosition().latitude );
                    SelectedLng = String.valueOf( marker.getPosition().longitude );
                    SelectedAddress = "-";
                    NewLat = SelectedLat;
                    NewLng = SelectedLng;

                    final Geocoder geocoder;
                    geocoder = new Geocoder( AppDelegate.getContext(), Locale.getDefault() );
                    // lat and lng capture this tap's values, so the background lookup can later
                    // tell whether a newer tap has replaced them.
                    final String lat = SelectedLat, lng = SelectedLng;

                    // The lookup may wait on the network, so it runs on its own thread. Its
                    // address is kept only while this point is still the selected one.
                    new Thread( new Runnable() {
                        public void run() {
                            try {
                                // Asks for at most one result.
                                final List<Address> addresses = geocoder.getFromLocation( Double.parseDouble( lat ), Double.parseDouble( lng ), 1 );
                                if (addresses != null && !addresses.isEmpty()) {
                                    runOnUiThread( new Runnable() {
                                        public void run() {
                                            // The check runs on the UI thread, where taps also
                                            // write SelectedLat/SelectedLng, so it cannot
                                            // interleave with a tap. For example, with tap A and
                                            // then tap B before A's lookup returns, A's address is
                                            // dropped because SelectedLat now holds B.
                                            if (lat.equals( SelectedLat ) && lng.equals( SelectedLng )) {
                                                SelectedAddress = addresses.get( 0 ).getAddressLine( 0 );
                                            }
                                        }
                                    } );
                                }
                            } catch (IOException e) {
                                // Without a network or a geocoding service the IOException is only
                                // logged, and the address stays "-".
                                e.printStackTrace();
                            }
                        }
                    } ).start();
                }
            } );
            // Shows a result that arrived before map was set, through the same path as a live
            // result.
            if (pendingPlace != null) {
                onActivityResult(NEW_PLACE_PICKER_REQUEST, RESULT_OK, pendingPlace);
            }
        }
        else
        {
            // Without the permission the screen finishes immediately with RESULT_OK and the
            // current NewLat/NewLng.
            Log.wtf( "MY LOG", "SAVE LAT: " + NewLat );
            Log.wtf( "MY LOG", "SAVE LNG: " + NewLng );
            Intent intent = new Intent();
            intent.putExtra( "NewLat", NewLat );
            intent.putExtra( "NewLng", NewLng );
            setResult( RESULT_OK, intent );
            finish();

        }
    }
}
