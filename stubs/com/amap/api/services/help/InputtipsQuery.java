package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap search SDK's input-tips query (its search server cannot be reached here):
 * the typed keyword, a city to prefer (empty for none) and a location to rank by.
 */
public class InputtipsQuery {
    private final String keyword;
    private final String city;
    private LatLonPoint location;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public String getKeyword() { return keyword; }
    public String getCity() { return city; }
    public LatLonPoint getLocation() { return location; }

    public void setLocation(LatLonPoint location) {
        this.location = location;
    }
}
