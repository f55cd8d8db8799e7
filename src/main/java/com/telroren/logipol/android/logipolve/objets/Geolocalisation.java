/*
 * Serializable GPS position. Latitude and longitude are kept as strings and are fixed at
 * construction. The commune and address may be supplied at construction or set later.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class Geolocalisation implements Serializable{

    private String communeGps;
    private String adresseGps;
    private String latitudeGps;
    private String longitudeGps;

    public Geolocalisation(String communeGps, String adresseGps, String latitudeGps, String longitudeGps) {
        this.communeGps = communeGps;
        this.adresseGps = adresseGps;
        this.latitudeGps = latitudeGps;
        this.longitudeGps = longitudeGps;
    }

    /**
     * Coordinates only: communeGps and adresseGps stay null until their setters are called.
     */
    public Geolocalisation(String latitudeGps, String longitudeGps){
        this.latitudeGps = latitudeGps;
        this.longitudeGps = longitudeGps;
    }

    public void setCommuneGps(String communeGps) {
        this.communeGps = communeGps;
    }

    public void setAdresseGps(String adresseGps) {
        this.adresseGps = adresseGps;
    }

    public String getCommuneGps() {
        return communeGps;
    }

    public String getAdresseGps() {
        return adresseGps;
    }

    public String getLatitudeGps() {
        return latitudeGps;
    }

    public String getLongitudeGps() {
        return longitudeGps;
    }
}
