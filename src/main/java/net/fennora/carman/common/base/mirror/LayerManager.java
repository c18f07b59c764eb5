package net.fennora.carman.common.base.mirror;

/**
 * The two layer stacks: the phone's (EcActivity) and the car's (the virtual screen root). Each is
 * null while its host is not there.
 */
public class LayerManager {
    private static final LayerManager INSTANCE = new LayerManager();
    private volatile LayerManagerImpl phoneImpl;
    private volatile LayerManagerImpl carImpl;

    public static LayerManager get() {
        return INSTANCE;
    }

    public LayerManagerImpl getPhoneImpl() {
        return phoneImpl;
    }

    public LayerManagerImpl getCarImpl() {
        return carImpl;
    }

    public void setPhoneImpl(LayerManagerImpl impl) {
        phoneImpl = impl;
    }

    public void setCarImpl(LayerManagerImpl impl) {
        carImpl = impl;
    }

    /** Layers open on both screens. */
    public int getLayerCount() {
        LayerManagerImpl phone = phoneImpl;
        LayerManagerImpl car = carImpl;
        return (phone == null ? 0 : phone.getLayerCount()) + (car == null ? 0 : car.getLayerCount());
    }

    /** Closes every layer on both screens (main thread). */
    public void popAll() {
        LayerManagerImpl phone = phoneImpl;
        LayerManagerImpl car = carImpl;
        if (phone != null) phone.popAll();
        if (car != null) car.popAll();
    }
}
