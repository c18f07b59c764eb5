package net.fennora.carman.im.bean;

/**
 * A room as the room list shows it.
 */
public interface IRoomSnapshot {
    String getId();

    String getName();

    int getMemberCount();
}
