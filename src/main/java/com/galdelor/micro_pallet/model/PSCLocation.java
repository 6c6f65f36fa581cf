package com.galdelor.micro_pallet.model;

import android.location.Location;

/**
 * Position sent with every event; (0, 0) stands for no fix.
 */
public class PSCLocation {
    private double latitude;
    private double longitude;

    /**
     * A null location, as getLastKnownLocation gives before any fix, is (0, 0).
     */
    public PSCLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public PSCLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "PSCLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
