package net.fennora.carman.bridge;

/**
 * The voice engine's capabilities, from the implementation the voice module sets; without one there
 * is no global wake-up and voice recognition is not disabled.
 */
public abstract class EngineBridge {
    private static final EngineBridge NONE = new EngineBridge() {
        @Override
        public boolean supportGlobalMVW() {
            return false;
        }

        @Override
        public boolean disableVr() {
            return false;
        }
    };
    private static volatile EngineBridge sImpl;

    public static EngineBridge getImpl() {
        EngineBridge impl = sImpl;
        return impl != null ? impl : NONE;
    }

    public static void setImpl(EngineBridge impl) {
        sImpl = impl;
    }

    /** The engine takes wake-up commands everywhere (global MVW). */
    public abstract boolean supportGlobalMVW();

    /** Voice recognition is switched off. */
    public abstract boolean disableVr();
}
