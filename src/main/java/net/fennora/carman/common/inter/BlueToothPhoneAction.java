package net.fennora.carman.common.inter;

/**
 * Marks the phone's Bluetooth helpers (BlueToothPhoneTools, static members only).
 */
public interface BlueToothPhoneAction {
}
