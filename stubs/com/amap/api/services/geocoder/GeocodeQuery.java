package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's forward-geocode query (its search server cannot be reached
 * here): an address or place name, and a city (name, city code or ad code; empty for all).
 */
public class GeocodeQuery {
    private final String locationName;
    private final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getCity() {
        return city;
    }
}
