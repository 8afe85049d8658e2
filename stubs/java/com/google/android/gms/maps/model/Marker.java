package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which needs Google Play
 * services: the position and title it was added with; remove() drops it from its map.
 */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;

    public Marker(GoogleMap map, LatLng position, String title) {
        this.map = map;
        this.position = position;
        this.title = title;
    }

    public void remove() {
        map.removeMarker(this);
    }

    /** The stand-in map shows every title already, so there is no info window to open. */
    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
