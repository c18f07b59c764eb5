package net.fennora.carman.navi.helper.bean;

import net.fennora.carman.im.bean.IUser;

/**
 * A room event the map shows: a member starts or stops speaking.
 */
public class ImMessage {
    public enum Type {
        MEMBER_SPEAKING,
        MEMBER_SPEAK_FINISH
    }

    private final Type type;
    private final IUser user;

    public ImMessage(Type type, IUser user) {
        this.type = type;
        this.user = user;
    }

    public ImMessage(Type type) {
        this(type, null);
    }

    public Type getType() {
        return type;
    }

    /** The speaking member, null when the speech finished. */
    public IUser getUser() {
        return user;
    }
}
