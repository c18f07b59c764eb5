package net.fennora.carman.common.field;

/**
 * The map's pages, for analytics and the pages they open; value is the page id.
 */
public enum Page {
    MAP_COMMON_DESTINATION(1),
    MAP_CLICK_SELECT(2),
    MAP_DESTINATION_SEARCH(3),
    MAP_ROUTE_SELECT(5),
    MAP_FAVORITE(8),
    MAP_FOLLOW(9),
    MAP_NEARBY(11);

    public final int value;

    Page(int value) {
        this.value = value;
    }
}
