package net.fennora.carman.speech.txz;

import com.google.gson.JsonObject;

/**
 * One recognised result of the voice dialog: the text, its domain (e.g. "com.txznet.app") and
 * its slots (e.g. "action": "open", "name").
 */
public class TxzShowingObject {
    private final String text;
    private final String domain;
    private final JsonObject object;

    public TxzShowingObject(String text, String domain, JsonObject object) {
        this.text = text;
        this.domain = domain;
        this.object = object;
    }

    public String getText() {
        return text;
    }

    public String getDomain() {
        return domain;
    }

    public JsonObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        return text + " [" + domain + "] " + object;
    }
}
