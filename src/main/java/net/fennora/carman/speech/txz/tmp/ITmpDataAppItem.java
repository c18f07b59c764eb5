package net.fennora.carman.speech.txz.tmp;

import org.json.JSONObject;

/**
 * One app search hit: {"pkg": page id (Integer) or package (String), "name"}.
 */
public class ITmpDataAppItem {
    private final JSONObject json;

    public ITmpDataAppItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
