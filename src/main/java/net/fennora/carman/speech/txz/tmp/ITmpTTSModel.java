/*
 * An immutable record of one TTS voice and how far its download has got. Both lengths are stored
 * as given, with no check between them. toString prints it as name(id downloaded/total), e.g. a
 * voice of 1000 bytes with 250 fetched reads "name(id 250/1000)".
 */
package net.fennora.carman.speech.txz.tmp;

/**
 * A TTS voice (role): its id, name, size and the bytes of it downloaded.
 */
public class ITmpTTSModel {
    private final String id;
    private final String name;
    private final long contentLength;
    private final long downloadLength;

    public ITmpTTSModel(String id, String name, long contentLength, long downloadLength) {
        this.id = id;
        this.name = name;
        this.contentLength = contentLength;
        this.downloadLength = downloadLength;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    @Override
    public String toString() {
        return name + "(" + id + " " + downloadLength + "/" + contentLength + ")";
    }
}
