package net.fennora.carman.navi.driver.bean;

import net.fennora.carman.navi.database.model.SearchAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer of a POI or tips search: the search's result code (1000 ok, 10091 no current
 * location, else the search's error) and the places found (empty when none).
 */
public class PoiResultData {
    private int code;
    private List<SearchAddress> addresses = new ArrayList<>();

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public List<SearchAddress> getAddresses() { return addresses; }
    public void setAddresses(List<SearchAddress> addresses) { this.addresses = addresses; }
}
