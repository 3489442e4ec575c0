// Stand-in for the Places SDK (a Google server, not reachable here): the person types "place name; lat, lng" (or "lat, lng") instead of searching.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText text = new EditText(this);
        text.setHint("place name; lat, lng");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> choose(text.getText().toString()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }

    // Answers only the fields asked for; text without "lat, lng" at its end is an error.
    private void choose(String typed) {
        String[] parts = typed.split(";");
        String[] latLng = parts[parts.length - 1].split(",");
        Intent result = new Intent();
        try {
            double lat = Double.parseDouble(latLng[0].trim());
            double lng = Double.parseDouble(latLng[1].trim());
            String name = (parts.length > 1 ? parts[0] : parts[parts.length - 1]).trim();
            List<?> fields = (List<?>) getIntent().getSerializableExtra(Autocomplete.FIELDS);
            if (fields.contains(Place.Field.NAME)) {
                result.putExtra(Autocomplete.NAME, name);
            }
            if (fields.contains(Place.Field.ADDRESS)) {
                // The address gets the same text as the name, unlike Places, which returns the
                // place's own address; with no ";", both hold the typed "lat, lng" text.
                result.putExtra(Autocomplete.ADDRESS, name);
            }
            if (fields.contains(Place.Field.LAT_LNG)) {
                result.putExtra(Autocomplete.LAT, lat).putExtra(Autocomplete.LNG, lng);
            }
            setResult(RESULT_OK, result);
        } catch (RuntimeException e) {
            setResult(RESULT_ERROR, result.putExtra(Autocomplete.STATUS, "Not a place: " + typed));
        }
        finish();
    }
}
