package com.telroren.logipol.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Position du téléphone, lue dans la dernière position connue du LocationManager.
 */
public class Gps {

    private static final String TAG = "Gps";

    private LocationManager locationManager;

    public Gps(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Le GPS est activé dans les paramètres du téléphone.
     */
    public boolean estActif() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Une position est connue.
     */
    public boolean estDisponible() {
        return getPosition() != null;
    }

    /**
     * Latitude de la dernière position connue, 0 s'il n'y en a pas.
     */
    public double getLatitude() {
        Location position = getPosition();
        return position == null ? 0 : position.getLatitude();
    }

    /**
     * Longitude de la dernière position connue, 0 s'il n'y en a pas.
     */
    public double getLongitude() {
        Location position = getPosition();
        return position == null ? 0 : position.getLongitude();
    }

    /**
     * Altitude de la dernière position connue, 0 s'il n'y en a pas.
     */
    public double getAltitude() {
        Location position = getPosition();
        return position == null ? 0 : position.getAltitude();
    }

    /**
     * Dernière position du GPS, à défaut celle du réseau. Null si aucune n'est connue ou si la
     * permission de localisation est refusée.
     */
    @SuppressLint("MissingPermission")
    private Location getPosition() {
        Location position = null;
        try {
            position = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (position == null) {
                position = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getPosition: permission de localisation refusée", e);
        }
        return position;
    }
}
