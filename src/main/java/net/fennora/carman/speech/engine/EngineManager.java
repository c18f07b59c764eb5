/*
 * Owns the single running voice engine and routes its callbacks: wake words, dialog open and
 * close, dialog results and the head unit's car page. start builds the TxzEngine with a Listener,
 * registers the launcher's page words and the car-page frame handler, then adds TxzAppTools and
 * initialises the businesses; stop undoes these steps and clears the business list. Businesses sit
 * in one list, where pages add theirs at the front, and controllers in another. Each callback
 * walks a copy of the business list, so businesses may add or remove themselves while handling it.
 */
package net.fennora.carman.speech.engine;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.MobclickAgent;
import net.fennora.carman.bridge.EngineBridge;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.speech.IProcessInterceptor;
import net.fennora.carman.speech.inter.ITxzController;
import net.fennora.carman.speech.inter.TxzBusiness;
import net.fennora.carman.speech.presenter.VoicePresenter;
import net.fennora.carman.speech.txz.TxzShowingObject;
import net.fennora.carman.thirdapp.present.TxzAppTools;
import net.fennora.carman.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import voiceengine.VoiceEngine;

/**
 * The voice engine of the app: started with the EC facade, it runs the voice businesses
 * (TxzAppTools) and the registered controllers: wake words go to them in order until one takes
 * it, each dialog result to the businesses, the car's page (from the head unit) to the businesses.
 * Main thread.
 */
public class EngineManager {
    private static final String TAG = "EngineManager";
    /** the launcher's fixed commands, heard as wake words */
    private static final String[] PAGE_WORDS = {"电话", "qq音乐", "喜马拉雅", "本地音乐", "电台", "网络电台", "对讲", "互联设置", "应用管理"};
    /**
     * Action codes passed to getDisableReason: 1 for a wake word, 2 for a dialog result.
     */
    private static final int ACTION_WAKE_WORD = 1;
    private static final int ACTION_DIALOG = 2;
    private static final EngineManager INSTANCE = new EngineManager();
    /**
     * Null before start and after stop; written under the class lock and read without it.
     */
    private static volatile TxzEngine sEngine;
    /**
     * Order is priority, and index 0 is asked first; the list is not thread-safe, so it is copied
     * before each walk.
     */
    private final List<TxzBusiness> businesses = new ArrayList<>();
    /**
     * Copy-on-write, so controllers can be added or removed while onCommand walks them.
     */
    private final List<ITxzController> controllers = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, so isHomeAppPage is true until the first car-page frame arrives.
     */
    private volatile int carPage;

    public static EngineManager getInstance() {
        return INSTANCE;
    }

    /** The running engine, or null. */
    public static TxzEngine getEngine() {
        return sEngine;
    }

    public static TxzEngine.Settings getSettings() {
        TxzEngine engine = sEngine;
        return engine == null ? null : engine.settings();
    }

    /** True while the engine runs (there is no other engine in this build). */
    public static boolean isTxz() {
        return sEngine != null;
    }

    public static void uploadStats(String text, String friendlyName, boolean inDialog) {
        // Example: text "home", name SpeechFragment, in dialog, gives the value
        // "SpeechFragment-dialog:home".
        MobclickAgent.onAction("voice_stats", friendlyName + (inDialog ? "-dialog:" : "-wakeup:") + text);
    }

    /** Starts the engine and its businesses (idempotent). */
    public static synchronized void start(Context context) {
        // A second call while the engine runs returns at once, so businesses are not added or
        // initialised twice.
        if (sEngine != null) return;
        sEngine = new TxzEngine(VoiceEngine.start(context, INSTANCE.new Listener()));
        sEngine.sdk().regCommands("page", PAGE_WORDS);
        PXCService.getInstance(context).setFrameHandler(PxcFrame.C2P_CAR_PAGE, INSTANCE::onCarPage);
        INSTANCE.businesses.add(new TxzAppTools());
        // Each business already in the list, including one a page added before start, gets
        // setComponent and then onInit.
        for (TxzBusiness business : INSTANCE.businesses) {
            business.setComponent();
            business.onInit();
        }
        EngineBridge.setImpl(new EngineBridge() {
            /** Global wake-up while the engine runs and takes wake words. */
            @Override
            public boolean supportGlobalMVW() {
                TxzEngine engine = sEngine;
                // True only with a running engine whose SDK has commands registered, such as the
                // page words above.
                return engine != null && !engine.sdk().getCommands().isEmpty();
            }

            /** The app has no switch that turns voice recognition off. */
            @Override
            public boolean disableVr() {
                return false;
            }
        });
    }

    public static synchronized void stop() {
        TxzEngine engine = sEngine;
        if (engine == null) return;
        // sEngine is nulled last, so getEngine still returns the engine while businesses run
        // onDestroy.
        EngineBridge.setImpl(null);
        for (TxzBusiness business : INSTANCE.businesses) business.onDestroy();
        // This also drops businesses that pages added; a page's later removeBusiness then finds
        // nothing.
        INSTANCE.businesses.clear();
        PXCService.getInstance(MainApplication.getInstance()).setFrameHandler(PxcFrame.C2P_CAR_PAGE, null);
        engine.sdk().release();
        sEngine = null;
    }

    /** A business added while it is shown (the voice page) takes the dialog's results first. */
    public void addBusiness(TxzBusiness business) {
        // Duplicates are refused by equals; a new business goes in at index 0, so the one added
        // last is asked first.
        if (!businesses.contains(business)) businesses.add(0, business);
    }

    public void removeBusiness(TxzBusiness business) {
        businesses.remove(business);
    }

    /** A controller hears wake words after the businesses and the controllers added before it. */
    public void addController(ITxzController controller) {
        if (!controllers.contains(controller)) controllers.add(controller);
    }

    public void removeController(ITxzController controller) {
        controllers.remove(controller);
    }

    /** The car shows its home page. */
    public boolean isHomeAppPage() {
        return carPage == 0;
    }

    private void onCarPage(PxcFrame frame) {
        try {
            // Parsed on the frame's thread; text that is not JSON, or a missing "page" key, is
            // logged and the page stays unchanged. Example: {"page":3} sets carPage to 3, so
            // isHomeAppPage turns false.
            int page = new JSONObject(frame.text()).getInt("page");
            // Stored and delivered on the main thread, where the business list is used.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                carPage = page;
                for (TxzBusiness business : new ArrayList<>(businesses)) business.receiveCarPage(page);
            });
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Built once per wake word, with a null object, or per dialog result, with the object set; the
     * same one is handed to each business asked.
     */
    private static final class Interceptor implements IProcessInterceptor {
        private final TxzShowingObject object;

        Interceptor(TxzShowingObject object) {
            this.object = object;
        }

        @Override
        public boolean isInDialog() {
            return object != null;
        }

        @Override
        public void callBackInterceptor(String ttsText, boolean close, Runnable afterTts) {
            TxzEngine engine = sEngine;
            // With no engine nothing is spoken and afterTts never runs; otherwise closing and
            // afterTts wait until the speech ends.
            if (engine == null) return;
            engine.ttsManager().speak(ttsText, () -> {
                if (close) engine.closeDialog();
                if (afterTts != null) afterTts.run();
            });
        }

        @Override
        public TxzShowingObject getObject() {
            return object;
        }
    }

    /** Speaks the reason when the business may not run now. */
    private static boolean disabled(TxzBusiness business, int action, boolean wakeWord, IProcessInterceptor ctx) {
        // A non-null reason is spoken and the dialog closed; returning true makes the caller stop
        // the whole chain, so no later business or controller gets the input.
        String reason = business.getDisableReason(action, wakeWord);
        if (reason != null) ctx.callBackInterceptor(reason, true, null);
        return reason != null;
    }

    private class Listener implements VoiceEngine.Listener {
        @Override
        public void onCommand(String word) {
            L.d(TAG, "wake word " + word);
            IProcessInterceptor ctx = new Interceptor(null);
            // Businesses come first, then controllers in the order they were added, and
            // controllers that are not businesses skip the disable check. The first disabled
            // business, or the first mvwSuccess that returns true, ends the walk; if none takes
            // the word, nothing happens.
            List<ITxzController> all = new ArrayList<>(businesses);
            all.addAll(controllers);
            for (ITxzController controller : all) {
                if (controller instanceof TxzBusiness && disabled((TxzBusiness) controller, ACTION_WAKE_WORD, true, ctx)) return;
                if (controller.mvwSuccess(word, ctx)) return;
            }
        }

        @Override
        public void onDialog(boolean open) {
            if (open) {
                // Marks the presenter alive before the businesses start their new session; on
                // close, VoicePresenter.onDestroy runs the actions queued for it.
                VoicePresenter.getPresenter().onCreate();
                for (TxzBusiness business : new ArrayList<>(businesses)) business.newSession();
            } else {
                VoicePresenter.getPresenter().onDestroy();
            }
        }

        @Override
        public boolean onResult(String text, String domain, JSONObject slots) {
            // The engine's org.json slots are re-parsed from their text into a Gson JsonObject for
            // TxzShowingObject.
            JsonObject json = JsonParser.parseString(slots.toString()).getAsJsonObject();
            TxzShowingObject object = new TxzShowingObject(text, domain, json);
            IProcessInterceptor ctx = new Interceptor(object);
            List<TxzBusiness> all = new ArrayList<>(businesses);
            // Every business sees the result through doShowing before any handles it, even those
            // after the one that takes it.
            for (TxzBusiness business : all) business.doShowing(object);
            for (TxzBusiness business : all) {
                // True tells the engine the result was taken, by a disable reason or a handler;
                // false leaves it to the engine.
                if (disabled(business, ACTION_DIALOG, false, ctx) || business.processInterceptorInDialog(object, ctx)) return true;
            }
            return false;
        }
    }
}
