package net.fennora.carman.speech.engine;

import net.fennora.carman.speech.txz.tmp.ITmpAppInfoSearchListener;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppItem;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppItemInfo;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppSearchRequest;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppSearchResult;
import net.fennora.carman.speech.txz.tmp.ITmpIAppManager;
import net.fennora.carman.speech.txz.tmp.ITmpModelListError;
import net.fennora.carman.speech.txz.tmp.ITmpTTSModel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import voiceengine.VoiceEngine;

/**
 * The running voice engine as the app uses it: its app adapter, its TTS and its settings, over
 * the engine SDK. Main thread.
 */
public class TxzEngine {
    private final VoiceEngine engine;
    private final AdapterManager adapterManager;
    private final TtsManager ttsManager;
    private final Settings settings;

    TxzEngine(VoiceEngine engine) {
        this.engine = engine;
        adapterManager = new AdapterManager(engine);
        ttsManager = new TtsManager(engine);
        settings = new Settings(engine);
    }

    public AdapterManager adapterManager() {
        return adapterManager;
    }

    public TtsManager ttsManager() {
        return ttsManager;
    }

    Settings settings() {
        return settings;
    }

    VoiceEngine sdk() {
        return engine;
    }

    /** Opens the voice dialog (as the voice key does). */
    public void openDialog() {
        engine.wakeUp();
    }

    public void closeDialog() {
        engine.closeDialog();
    }

    /** The app's answers to the engine's app results. */
    public static class AdapterManager {
        private final VoiceEngine engine;

        AdapterManager(VoiceEngine engine) {
            this.engine = engine;
        }

        public void setAppManager(ITmpIAppManager manager) {
            engine.setAppTool(new VoiceEngine.AppTool() {
                @Override
                public void search(String name, Consumer<List<JSONObject>> onItems) {
                    manager.doSearch(new ITmpDataAppSearchRequest(name), new ITmpAppInfoSearchListener() {
                        @Override
                        public void onResult(ITmpDataAppSearchResult result) {
                            List<JSONObject> items = new ArrayList<>();
                            for (ITmpDataAppItem item : result.getItems()) items.add(item.getJson());
                            onItems.accept(items);
                        }

                        @Override
                        public void onEmpty() {
                            onItems.accept(new ArrayList<>());
                        }
                    });
                }

                @Override
                public void open(JSONObject item) {
                    manager.openApp(new ITmpDataAppItem(item));
                }

                @Override
                public void exit(JSONObject item) {
                    manager.exitApp(new ITmpDataAppItem(item));
                }
            });
        }

        /** The apps the recogniser knows. */
        public void syncAppInfoList(List<ITmpDataAppItemInfo> apps) {
            List<String[]> list = new ArrayList<>();
            for (ITmpDataAppItemInfo app : apps) list.add(new String[]{app.getName(), app.getPackageName()});
            engine.syncApps(list);
        }
    }

    /** The engine's speech and its voices. */
    public static class TtsManager {
        private final VoiceEngine engine;

        TtsManager(VoiceEngine engine) {
            this.engine = engine;
        }

        private static ITmpTTSModel model(VoiceEngine.Voice voice) {
            return new ITmpTTSModel(voice.id, voice.name, voice.size, voice.downloaded);
        }

        /** The voice list on the main thread (no error here). */
        public void getTTSModelList(BiFunction<ITmpModelListError, List<ITmpTTSModel>, Void> callback) {
            engine.getVoices(voices -> {
                List<ITmpTTSModel> models = new ArrayList<>();
                for (VoiceEngine.Voice voice : voices) models.add(model(voice));
                callback.apply(null, models);
            });
        }

        public ITmpTTSModel getCurTTSModel() {
            return model(engine.getVoice());
        }

        /** Downloads the model if needed and speaks with it; the outcome on the main thread. */
        public void setTTSModel(ITmpTTSModel model, Consumer<Boolean> onDone) {
            engine.setVoice(model.getId(), onDone);
        }

        /** Speaks; onEnd (may be null) runs on the main thread when done. */
        public void speak(String text, Runnable onEnd) {
            engine.speak(text, onEnd);
        }
    }

    public static class Settings {
        private final VoiceEngine engine;

        Settings(VoiceEngine engine) {
            this.engine = engine;
        }

        /** The app names the engine hears as wake words. */
        public void regAppNames(String[] names) {
            engine.regCommands("app", names);
        }
    }
}
