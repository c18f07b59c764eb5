package net.fennora.carman.ec.twinspace;

/**
 * Answer of checkUpdateRom, on the main thread: the ROM to download, or null when there is none
 * (already installed, or the server cannot be reached).
 */
public interface TwinSpaceRomUpdateCallback {
    void onRomUpdate(TwinSpaceRomInfo romInfo);
}
