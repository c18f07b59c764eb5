/*
 * Holds one voice's picker data: id, file name, name, description, avatar drawable and download
 * progress, as a plain bean without checks.
 */
package net.fennora.carman.speech.model;

/**
 * One voice (TTS role) of the picker.
 */
public class VoiceResourceEntity {
    private int id;
    private String fileName;
    private String name;
    private String describe;
    private int res;
    /**
     * -1 until setShowProgress gives a percent.
     */
    private int showProgress = -1;

    public void setId(int id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public int getRes() {
        return res;
    }

    /** The avatar drawable. */
    public void setRes(int res) {
        this.res = res;
    }

    /** Downloaded percent, -1 when nothing is downloaded. */
    public int getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(int percent) {
        this.showProgress = percent;
    }

    @Override
    public String toString() {
        // Example: id 2, name A, file a.bin and progress 40 give VoiceResource{2, A, a.bin, 40%};
        // with no progress it ends in -1%.
        return "VoiceResource{" + id + ", " + name + ", " + fileName + ", " + showProgress + "%}";
    }
}
