/*
 * Shows the pallet's last stored position on a Google map. onCreate reads latitude and longitude
 * strings from the app-named shared preferences, then requests the map asynchronously. When the
 * map is ready, a (0, 0) position ends the screen with RESULT_NULL. Otherwise a marker is placed
 * and the camera zooms in stepwise from level 10 toward 14.
 */
package com.galdelor.micro_pallet.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galdelor.micro_pallet.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PSCMapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Returned when no position is stored; PSCDetailPallet shows a toast for it.
     */
    public static final int RESULT_NULL = 1;
    public static final String ACTION_LOCATION = "com.galdelor.micro_pallet.ACTION_LOCATION";

    private GoogleMap mMap;
    private LatLng mPlace;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        restoreLocation();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home: finish(); break;
            default: retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Exactly (0, 0) counts as no position, and restoreLocation yields that when
                // neither key was ever saved.
                if (mPlace.latitude == 0 && mPlace.longitude == 0) {
                    setResult(RESULT_NULL);
                    finish();
                } else {
                    mMap = googleMap;
                    mMap.addMarker(new MarkerOptions().position(mPlace).title("Pallet"));
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPlace, 10.0f));

                    // zoom in step by step
                    Handler handler = new Handler();
                    long start = 0;

                    // Steps of 0.1 from zoom 10 to just below 14 make about 40 camera moves, each
                    // posted 25 ms after the previous one, so the zoom-in lasts about one second.
                    for (float i = mMap.getCameraPosition().zoom; i < 14; i += 0.1) {
                        final float zoom = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPlace, zoom));
                            }
                        }, start);
                        start += 25;
                    }
                }
            }
        });

    }


    private void restoreLocation() {
        final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Coordinates are stored as strings. A missing key defaults to "0.0", and a non-numeric
        // string makes parseDouble throw.
        String lon = settings.getString("Lon", "0.0");
        String lat = settings.getString("Lat", "0.0");
        double longitude = Double.parseDouble(lon);
        double latitude = Double.parseDouble(lat);
        mPlace = new LatLng(latitude, longitude);
    }
}
