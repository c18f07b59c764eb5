package net.fennora.carman.speech;

/**
 * The payload of a home (type 0) or company (type 1) destination update. from tells who set it:
 * 1 the voice UI, -1 the map pages.
 */
public class DestinationUpdateEntity {
    private final int type;
    private final int from;
    private final String address;

    public DestinationUpdateEntity(int type, int from, String address) {
        this.type = type;
        this.from = from;
        this.address = address;
    }

    public int getFrom() {
        return from;
    }
}
