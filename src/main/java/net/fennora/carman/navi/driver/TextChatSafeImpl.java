package net.fennora.carman.navi.driver;

/**
 * Hears a room's unread text-chat count (TextChatHelper); both calls are optional.
 */
public abstract class TextChatSafeImpl {
    /** The unread count changed. */
    public void onRefrashnums(int nums) {
    }

    /** The room's messages were read. */
    public void onClearReadNums() {
    }
}
