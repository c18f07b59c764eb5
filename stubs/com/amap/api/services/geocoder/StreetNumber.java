package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's street and number of a reverse-geocoded address (its search
 * server cannot be reached here).
 */
public final class StreetNumber {
    private final String street, number;

    StreetNumber(String street, String number) {
        this.street = street;
        this.number = number;
    }

    public String getStreet() { return street; }
    public String getNumber() { return number; }
}
