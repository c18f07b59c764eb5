package net.fennora.carman.utils;

/**
 * Carries a value that may be null through RxJava, which emits no nulls.
 */
public class RxJavaNonNull<T> {
    private final T value;

    public RxJavaNonNull() {
        this(null);
    }

    public RxJavaNonNull(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
