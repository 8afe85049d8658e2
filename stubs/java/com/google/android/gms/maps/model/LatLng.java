package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model), which needs Google Play
 * services: a plain pair of degrees, written as "lat/lng: (a,b)".
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Values are kept as given; Google Maps clamps latitude to ±90 and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
