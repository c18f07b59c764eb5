package net.fennora.carman.im.bean;

/**
 * A talkie user (a room member).
 */
public interface IUser {
    String getId();

    String getName();
}
