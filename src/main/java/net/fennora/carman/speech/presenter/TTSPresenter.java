package net.fennora.carman.speech.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.engine.OnSetRoleResultListener;
import net.fennora.carman.speech.engine.TxzEngine;
import net.fennora.carman.speech.model.TxzVoiceResourceEntity;
import net.fennora.carman.speech.model.VoiceResourceEntity;
import net.fennora.carman.speech.txz.tmp.ITmpTTSModel;
import net.fennora.carman.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays TTS entries one at a time, a higher level first: an entry's head text is spoken by the
 * engine, then its MP3 (if any) plays; Start and End reach the entry's listeners unless its
 * callbacks were cancelled. After an entry with a wait, the presenter listens (MVM) that long.
 * Main thread.
 */
public class TTSPresenter {
    private static final String TAG = "TTSPresenter";

    public enum TTSPlayStatus {
        Start, End
    }

    public enum TTS_STATUS {
        Normal, MVM
    }

    public interface IOnPlayStatusChange {
        void OnPlayStatusChange(TTSPlayEntry entry, TTSPlayStatus status);
    }

    private static TTSPresenter sInstance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TTSPlayEntry> queue = new ArrayList<>();
    private TTSPlayEntry current;
    private TTS_STATUS status = TTS_STATUS.Normal;

    public static synchronized TTSPresenter getPresenter(Context context) {
        if (sInstance == null) sInstance = new TTSPresenter();
        return sInstance;
    }

    /** Queues the entry behind those of its level or higher. */
    public void play(TTSPlayEntry entry) {
        int i = 0;
        while (i < queue.size() && queue.get(i).playLevel().compareTo(entry.playLevel()) >= 0) i++;
        queue.add(i, entry);
        playNext();
    }

    /** Entries waiting behind the one playing. */
    public int getTTSEntrySize() {
        return queue.size();
    }

    public TTS_STATUS getTtsStatus() {
        return status;
    }

    private void playNext() {
        if (current != null || status != TTS_STATUS.Normal || queue.isEmpty()) return;
        TTSPlayEntry entry = queue.remove(0);
        current = entry;
        L.d(TAG, "play " + entry);
        String head = entry.ttsContentHead();
        if (TextUtils.isEmpty(head)) {
            playBody(entry);
            return;
        }
        callTTSPlayEntryStatusChange(entry, TTSPlayStatus.Start);
        TxzEngine engine = EngineManager.getEngine();
        if (engine == null) {
            playBody(entry);
        } else {
            engine.ttsManager().speak(head, () -> playBody(entry));
        }
    }

    private void playBody(TTSPlayEntry entry) {
        if (entry.getMp3File() != null) {
            entry.playMp3File();
        } else {
            callTTSPlayEntryStatusChange(entry, TTSPlayStatus.End);
        }
    }

    /** Listens for the entry's wait seconds, then goes on with the queue. */
    public void startTTSMVM(TTSPlayEntry entry) {
        status = TTS_STATUS.MVM;
        entry.onStartMVMListen();
        handler.postDelayed(() -> {
            status = TTS_STATUS.Normal;
            if (current == entry) current = null;
            playNext();
        }, entry.getWaitSecond() * 1000L);
    }

    public void callTTSPlayEntryStatusChange(TTSPlayEntry entry, TTSPlayStatus playStatus) {
        if (!entry.isCancelStatusChangeCallBack()) {
            entry.OnPlayStatusChange(playStatus);
            entry.OnPlayStatusChangeEvent(playStatus);
        }
        if (playStatus == TTSPlayStatus.Start) {
            entry.setSendStart(true);
            entry.onEntryStartPlay();
        } else if (entry == current) {
            current = null;
            playNext();
        }
    }

    /** Switches the engine's voice to the entity's model; the listener (may be null) hears the outcome. */
    public void setTTSRole(VoiceResourceEntity entity, OnSetRoleResultListener listener) {
        ITmpTTSModel model = entity instanceof TxzVoiceResourceEntity ? ((TxzVoiceResourceEntity) entity).getTtsModel() : null;
        TxzEngine engine = EngineManager.getEngine();
        if (model == null || engine == null) {
            if (listener != null) listener.onSetRoleResult(false);
            return;
        }
        engine.ttsManager().setTTSModel(model, ok -> {
            L.d(TAG, "role " + model.getName() + ": " + ok);
            if (listener != null) listener.onSetRoleResult(ok);
        });
    }
}
