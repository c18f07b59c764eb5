package voiceengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the voice engine SDK (not served). It keeps what the app registers (command words
 * by group, the app list, the app tool) and takes typed utterances for the microphone: outside the
 * dialog a registered command word (alone or after "打开") is a wake-word hit; wakeUp() opens the
 * dialog, where an utterance becomes one result ("打开/启动/关闭/退出 X" is the app domain with
 * slots action and name); a result the app leaves unhandled is answered here, app results through
 * the app tool's search, open and exit. It speaks by logging (tag "VoiceEngine"); the speech ends
 * on the main looper after it was logged. Its voices are packs of a fixed size: the first is built
 * in, the others have as many bytes downloaded as their file under the app's "voice/" folder holds;
 * choosing one downloads the rest. Main thread only.
 */
public final class VoiceEngine {
    private static final String TAG = "VoiceEngine";
    public static final String DOMAIN_APP = "com.txznet.app";
    private static final Pattern APP_ACTION = Pattern.compile("^(打开|启动|关闭|退出)(.+)$");
    private static final String[][] VOICES = {{"xiaoyan", "小燕", "800000"}, {"xiaofeng", "小峰", "600000"},
            {"nannan", "楠楠", "500000"}};

    public interface Listener {
        /** A registered command word was heard outside the dialog. */
        void onCommand(String word);

        /** The dialog opened or closed. */
        void onDialog(boolean open);

        /** A result in the dialog; true when the app took it (it then answers and closes). */
        boolean onResult(String text, String domain, JSONObject slots);
    }

    /** The app's side of app results: items are JSON objects of the app's making. */
    public interface AppTool {
        void search(String name, Consumer<List<JSONObject>> onItems);

        void open(JSONObject item);

        void exit(JSONObject item);
    }

    public static final class Voice {
        public final String id;
        public final String name;
        public final long size;
        public final long downloaded;

        Voice(String id, String name, long size, long downloaded) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.downloaded = downloaded;
        }
    }

    private static VoiceEngine sRunning;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final File mVoiceDir;
    private final Listener mListener;
    private final Map<String, String[]> mCommands = new LinkedHashMap<>();
    private final List<String[]> mApps = new ArrayList<>();
    private AppTool mAppTool;
    private boolean mDialog;
    private String mVoice = VOICES[0][0];

    private VoiceEngine(Context context, Listener listener) {
        mVoiceDir = new File(context.getFilesDir(), "voice");
        mListener = listener;
    }

    /** Starts the engine (a running one is released first). */
    public static VoiceEngine start(Context context, Listener listener) {
        if (sRunning != null) sRunning.release();
        sRunning = new VoiceEngine(context, listener);
        Log.i(TAG, "started");
        return sRunning;
    }

    /** The running engine, or null. */
    public static VoiceEngine get() {
        return sRunning;
    }

    public void release() {
        closeDialog();
        if (sRunning == this) sRunning = null;
        Log.i(TAG, "released");
    }

    /** Replaces the command words of this group. */
    public void regCommands(String group, String[] words) {
        mCommands.put(group, words.clone());
        Log.i(TAG, "commands " + group + ": " + String.join(",", words));
    }

    public List<String> getCommands() {
        List<String> all = new ArrayList<>();
        for (String[] words : mCommands.values()) all.addAll(List.of(words));
        return all;
    }

    /** The apps the recogniser knows: {name, package} pairs. */
    public void syncApps(List<String[]> apps) {
        mApps.clear();
        mApps.addAll(apps);
        Log.i(TAG, "apps: " + apps.size());
    }

    public List<String[]> getApps() {
        return new ArrayList<>(mApps);
    }

    public void setAppTool(AppTool tool) {
        mAppTool = tool;
    }

    public boolean isDialogOpen() {
        return mDialog;
    }

    /** The voice key: opens the dialog. */
    public void wakeUp() {
        if (mDialog) return;
        mDialog = true;
        mListener.onDialog(true);
    }

    public void closeDialog() {
        if (!mDialog) return;
        mDialog = false;
        mListener.onDialog(false);
    }

    /** What the microphone heard. */
    public void input(String text) {
        Log.i(TAG, "heard: " + text);
        if (!mDialog) {
            String word = commandWord(text);
            if (word != null) mListener.onCommand(word);
            return;
        }
        Matcher m = APP_ACTION.matcher(text);
        String domain = "";
        JSONObject slots = new JSONObject();
        boolean open = false;
        try {
            if (m.matches()) {
                open = m.group(1).equals("打开") || m.group(1).equals("启动");
                domain = DOMAIN_APP;
                slots.put("action", open ? "open" : "exit").put("name", m.group(2));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (mListener.onResult(text, domain, slots)) return;
        if (domain.isEmpty() || mAppTool == null) {
            answer("抱歉，我没听懂");
            return;
        }
        String name = m.group(2);
        boolean doOpen = open;
        mAppTool.search(name, items -> {
            Log.i(TAG, "search " + name + ": " + items);
            if (items.isEmpty()) {
                answer("没有找到" + name);
            } else if (doOpen) {
                mAppTool.open(items.get(0));
                answer("正在打开" + name);
            } else {
                mAppTool.exit(items.get(0));
                answer("已关闭" + name);
            }
        });
    }

    private String commandWord(String text) {
        for (String[] words : mCommands.values()) {
            for (String word : words) {
                if (word.equalsIgnoreCase(text) || ("打开" + word).equalsIgnoreCase(text)) return word;
            }
        }
        return null;
    }

    private void answer(String text) {
        speak(text, this::closeDialog);
    }

    /** Speaks in the current voice; onEnd (may be null) runs when the speech is over. */
    public void speak(String text, Runnable onEnd) {
        Log.i(TAG, "speak(" + mVoice + "): " + text);
        if (onEnd != null) mMain.post(onEnd);
    }

    private Voice voice(int i) {
        long size = Long.parseLong(VOICES[i][2]);
        long done = i == 0 ? size : Math.min(size, new File(mVoiceDir, VOICES[i][0]).length());
        return new Voice(VOICES[i][0], VOICES[i][1], size, done);
    }

    /** The voice list, as the vendor's server would give it, on the main looper. */
    public void getVoices(Consumer<List<Voice>> onVoices) {
        List<Voice> voices = new ArrayList<>();
        for (int i = 0; i < VOICES.length; i++) voices.add(voice(i));
        mMain.post(() -> onVoices.accept(voices));
    }

    /** The voice it speaks with. */
    public Voice getVoice() {
        for (int i = 0; i < VOICES.length; i++) {
            if (VOICES[i][0].equals(mVoice)) return voice(i);
        }
        return voice(0);
    }

    /** Downloads what is missing of the voice, then speaks with it; false for an unknown id or a failed download. */
    public void setVoice(String id, Consumer<Boolean> onDone) {
        boolean ok = false;
        for (int i = 0; i < VOICES.length && !ok; i++) {
            if (!VOICES[i][0].equals(id)) continue;
            File file = new File(mVoiceDir, id);
            long missing = i == 0 ? 0 : Long.parseLong(VOICES[i][2]) - file.length();
            try {
                if (missing > 0) {
                    mVoiceDir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file, true)) {
                        out.write(new byte[(int) missing]);
                    }
                }
                mVoice = id;
                ok = true;
                Log.i(TAG, "voice " + id);
            } catch (IOException e) {
                Log.e(TAG, "download " + id + ": " + e);
                break;
            }
        }
        boolean result = ok;
        mMain.post(() -> onDone.accept(result));
    }
}
