package net.fennora.carman.im.bean;

/**
 * A talkie room the user is in.
 */
public interface IRoom {
    String getId();

    String getName();
}
