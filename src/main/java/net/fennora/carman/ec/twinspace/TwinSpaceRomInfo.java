package net.fennora.carman.ec.twinspace;

/**
 * The twin-space ROM the server offers: name, version and file size in bytes.
 */
public class TwinSpaceRomInfo {
    private final String romName;
    private final String version;
    private final long fileSize;

    public TwinSpaceRomInfo(String romName, String version, long fileSize) {
        this.romName = romName;
        this.version = version;
        this.fileSize = fileSize;
    }

    public String getRomName() {
        return romName;
    }

    public String getVersion() {
        return version;
    }

    public long getFileSize() {
        return fileSize;
    }
}
