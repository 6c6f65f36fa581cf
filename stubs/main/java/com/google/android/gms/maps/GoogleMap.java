/*
 * Stand-in for Google Maps' GoogleMap (Google Play services is not served here): keeps the markers
 * and the camera and writes them into the fragment's text view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class GoogleMap {

    private final StringBuilder markers = new StringBuilder();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    TextView view;

    public void addMarker(MarkerOptions options) {
        markers.append(String.format(Locale.ENGLISH, "Marker %s at %.6f, %.6f\n", options.getTitle(),
                options.getPosition().latitude, options.getPosition().longitude));
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        show();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    void show() {
        if (view != null) {
            view.setText(String.format(Locale.ENGLISH, "%sCamera at %.6f, %.6f zoom %.1f", markers,
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        }
    }
}
