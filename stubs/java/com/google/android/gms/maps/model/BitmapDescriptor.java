package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which needs Google
 * Play services: a marker icon; the stand-in map shows titles only, so it holds nothing.
 */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
