package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's reverse-geocoded address (its search server cannot be
 * reached here). Every field is empty for a point the data cannot place.
 */
public final class RegeocodeAddress {
    private final String formatAddress, province, city, district, cityCode, building;
    private final StreetNumber streetNumber;

    RegeocodeAddress(String formatAddress, String province, String city, String district, String cityCode,
                     StreetNumber streetNumber, String building) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.district = district;
        this.cityCode = cityCode;
        this.streetNumber = streetNumber;
        this.building = building;
    }

    public String getFormatAddress() { return formatAddress; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getCityCode() { return cityCode; }
    public StreetNumber getStreetNumber() { return streetNumber; }
    public String getBuilding() { return building; }
}
