package net.fennora.carman.navi.driver.model;

import net.fennora.carman.navi.database.model.SearchAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * One reply of the live tips: the keyword asked, the search's result code and the tips (empty
 * when none came).
 */
public class SearchResult {
    private String keyWord;
    private int code;
    private final List<SearchAddress> addresses = new ArrayList<>();

    public String getKeyWord() { return keyWord; }
    public void setKeyWord(String keyWord) { this.keyWord = keyWord; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public List<SearchAddress> getAddresses() { return addresses; }

    public void addAll(List<SearchAddress> list) {
        addresses.addAll(list);
    }
}
