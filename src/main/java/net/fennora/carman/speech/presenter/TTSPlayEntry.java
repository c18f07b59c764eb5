/*
 * Serves as the base for one queued TTS playback item. Subclasses must give its speak level and
 * text head, and may override hooks with defaults for audio sources (MP3 file, PCM data, voice
 * frames), MVM settings and volume. Each entry keeps its own list of status listeners, which
 * OnPlayStatusChangeEvent notifies, plus a cancelled flag and a sendStart flag. playMp3File plays
 * the entry's MP3 through MediaPlayer and reports Start and End to TTSPresenter. On completion it
 * may instead start MVM listening when a wait time is set and the presenter's queue is empty.
 */
package net.fennora.carman.speech.presenter;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.speech.IProcessInterceptor;
import net.fennora.carman.speech.tts.IMVoiceFrameCache;
import net.fennora.carman.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.carman.utils.L;

public abstract class TTSPlayEntry {

    /**
     * Holds raw PCM bytes with their sample, channel and format values; all fields are public and
     * mutable.
     */
    public static class PcmData {
        public byte[] data;
        public int sample, channel, format;

        public PcmData(byte[] data, int sample, int channel, int format) {
            this.data = data;
            this.sample = sample;
            this.channel = channel;
            this.format = format;
        }
    }

    public abstract TTS_SPEAK_LEVEL playLevel();

    //是否是开始播放对应的
    public boolean isVoiceStartEntry() {
        return false;
    }

    //返回tts的文本
    public abstract String ttsContentHead();

    //是欠否需要需要替换读数字
    public boolean replaceTTSNumber() {
        return false;
    }

    //是否需要替换拼音错误
    public boolean replaceTTSPinyinMistake() {
        return false;
    }

    /**
     * entry play时的回调
     */
    public void OnPlayStatusChangeEvent(TTSPresenter.TTSPlayStatus status) {
        // The explicit lock is needed because iterating a synchronizedList is not itself
        // synchronized. Listeners run while the lock is held, so adds and removes from other
        // threads wait until notification ends.
        synchronized (statusChangeListeners) {
            for (TTSPresenter.IOnPlayStatusChange change : statusChangeListeners) {
                change.OnPlayStatusChange(this, status);
            }
        }
    }

    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus status) {
        return 0;
    }

    public  void onEntryStartPlay() {

    }

    /**
     * Set by cancelEntryCallback, cleared by resetCancelEntryCallback, and read through
     * isCancelStatusChangeCallBack.
     */
    private boolean cancelled;

    private boolean sendStart = false;

    public void setSendStart(boolean sendStart) {
        this.sendStart = sendStart;
    }

    public boolean isSendStart() {
        return sendStart;
    }

    public Object getCustomObject() {
        return null;
    }

    /**
     * Both adding and removing check contains under the lock, so a listener is held at most once.
     */
    private final List<TTSPresenter.IOnPlayStatusChange> statusChangeListeners = Collections.synchronizedList(new ArrayList<TTSPresenter.IOnPlayStatusChange>());

    private void removeStatusChangeListener(TTSPresenter.IOnPlayStatusChange statusChange) {
        synchronized (statusChangeListeners) {
            if (statusChangeListeners.contains(statusChange)) {
                statusChangeListeners.remove(statusChange);
            }
        }
    }

    public void addOnPlayStatusChange(TTSPresenter.IOnPlayStatusChange statusChange) {
        synchronized (statusChangeListeners) {
            if (!statusChangeListeners.contains(statusChange)) {
                statusChangeListeners.add(statusChange);
            }
        }
    }

    public void removeOnPlayStatusChangeAsync(final TTSPresenter.IOnPlayStatusChange statusChange) {
        // Removing on a pool thread lets a listener call this from inside OnPlayStatusChangeEvent
        // without changing the list mid-iteration. The removal then waits for the lock, so the
        // listener may still be present right after this returns.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> removeStatusChangeListener(statusChange));
    }

    public final void cancelEntryCallback() {
        cancelled = true;
    }

    public final void resetCancelEntryCallback() {
        cancelled = false;
    }

    public final boolean isCancelStatusChangeCallBack() {
        return cancelled;
    }

    private void onPlayCompletion(TTSPresenter tp, MediaPlayer mp) {
        L.d("TTSPlayEntry", "mMediaPlayer...onComplete");
        // MVM starts only when the entry waits longer than zero seconds, the presenter's queue is
        // empty and its status is Normal. In that case End goes only to this entry's own
        // listeners. Otherwise the presenter is told End. The player is released on both paths.
        if (getWaitSecond() > 0 && tp.getTTSEntrySize() == 0 && tp.getTtsStatus() == TTSPresenter.TTS_STATUS.Normal) {
            tp.startTTSMVM(this);
            OnPlayStatusChangeEvent(TTSPresenter.TTSPlayStatus.End);
        } else {
            tp.callTTSPlayEntryStatusChange(this, TTSPresenter.TTSPlayStatus.End);
        }
        mp.release();
    }

    private void onPlayPrepared(TTSPresenter tp, MediaPlayer mp) {
        // Start is reported here only for entries with an empty text head.
        if (TextUtils.isEmpty(ttsContentHead())) {
            tp.callTTSPlayEntryStatusChange(this, TTSPresenter.TTSPlayStatus.Start);
        }
        mp.start();
    }

    private boolean onPlayError(TTSPresenter tp, MediaPlayer mp, int what, int extra) {
        tp.callTTSPlayEntryStatusChange(this, TTSPresenter.TTSPlayStatus.End);
        // Returning true keeps MediaPlayer from also invoking the completion handler, so End is
        // reported once; the player is released here instead.
        mp.release();
        return true;
    }

    public void playMp3File() {
        TTSPresenter presenter = TTSPresenter.getPresenter(MainApplication.getInstance());
        File file = getMp3File();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // With no file, End is reported at once and the unused player is released.
        if (file == null) {
            //播放结束
            mediaPlayer.release();
            presenter.callTTSPlayEntryStatusChange(this, TTSPresenter.TTSPlayStatus.End);
            return;
        }
        try {
            // All listeners are attached before setDataSource and prepareAsync, so the
            // asynchronous prepare always reaches onPlayPrepared, which starts playback.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(mp -> onPlayPrepared(presenter, mp));
            mediaPlayer.setOnCompletionListener(mp -> onPlayCompletion(presenter, mp));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> onPlayError(presenter, mp, what, extra));
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            L.e("TTSPlayEntry", e);
            mediaPlayer.release();
            //播放结束
            presenter.callTTSPlayEntryStatusChange(this, TTSPresenter.TTSPlayStatus.End);
        }
    }

    public PcmData getPCMData() {
        return null;
    }

    public File getMp3File() {
        return null;
    }

    /**
     * The default of zero means completion never starts MVM listening.
     */
    public int getWaitSecond() {
        return 0;
    }

    public IMVoiceFrameCache.VoiceFrame readOneVoiceFrame(int origChannels) {
        return null;
    }

    public boolean playEndWav() {
        return false;
    }

    public void onStartMVMListen() {

    }


    public int getMVMType() {
        return 0;
    }

    public String getMVMStartTips() {
        return null;
    }

    public void stopPlay() {

    }

    public void onMVWCommand(String command, IProcessInterceptor processInterceptor) {

    }

    /**
     * Full volume unless a subclass overrides it.
     */
    public int getVolume() {
        return 100;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + ttsContentHead() + ",level:" + playLevel();
    }
}
