/*
 * Collects app search hits in the order they are added; getItems hands out the live list itself,
 * so callers see later additions.
 */
package net.fennora.carman.speech.txz.tmp;

import java.util.ArrayList;
import java.util.List;

public class ITmpDataAppSearchResult {
    private final List<ITmpDataAppItem> items = new ArrayList<>();

    public void addItem(ITmpDataAppItem item) {
        items.add(item);
    }

    public List<ITmpDataAppItem> getItems() {
        return items;
    }
}
