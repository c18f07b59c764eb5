package net.fennora.carman.common.eventbus;

/**
 * An EventBus event: a code (1100 home destination updated, 1101 company destination updated)
 * and its data.
 */
public class EventCenter<T> {
    private final int eventCode;
    private final T data;

    public EventCenter(int eventCode, T data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public T getData() {
        return data;
    }
}
