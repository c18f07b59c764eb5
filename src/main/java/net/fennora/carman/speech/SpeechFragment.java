/*
 * Shows a voice prompt page and takes the next dialog result that carries no domain as a place
 * name. While the page is started, its business sits at the front of EngineManager's list, so it
 * sees dialog results before the others. onHeard looks the text up by name in the saved city.
 * Depending on source, it then either saves a home or company destination and posts an event, or
 * hands a route to EcManager. onCreateView sets source and from before onStart registers the
 * business, and onStop undoes the registration, the pending lookup and the dialog.
 */
package net.fennora.carman.speech;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.eventbus.EventCenter;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.navi.database.dao.UserDestinationsDao;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.engine.TxzEngine;
import net.fennora.carman.speech.inter.TxzBusiness;
import net.fennora.carman.speech.presenter.VoiceStateProxy;
import net.fennora.carman.speech.txz.TxzShowingObject;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The voice page over the map (arguments speechSource: home_address, company_address or
 * navi_simple; speechFrom: the page that opened it). It opens the voice engine's dialog and takes
 * what is said there as a place: home or company is saved, and EventCenter 1100 / 1101 with
 * DestinationUpdateEntity(type, speechFrom, address) tells the pages; navi_simple plans the route
 * to it. Closing the page closes the dialog.
 */
public class SpeechFragment extends Fragment {
    private static final String TAG = "SpeechFragment";
    /**
     * One of home_address, company_address or anything else, which is treated as a route target;
     * it is also the business type this page reports.
     */
    private String source;
    /**
     * Copied into DestinationUpdateEntity.from; -1 when the argument is missing.
     */
    private int from;
    private TextView heard;
    /**
     * The pending address lookup, kept so onStop can dispose it and a late answer never touches
     * the stopped page.
     */
    private Disposable lookup;
    /**
     * One instance per page, added in onStart and removed in onStop; removeBusiness finds it by
     * identity.
     */
    private final TxzBusiness business = new TxzBusiness() {
        @Override
        public String[] getBizTypes() {
            return new String[]{source};
        }

        @Override
        public String getStatFriendlyName() {
            return TAG;
        }

        @Override
        public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
            // Wake words are never consumed here, so onCommand passes them on to later businesses
            // and controllers.
            return false;
        }

        /** Plain speech is the place; app commands go on to the other businesses. */
        @Override
        public boolean processInterceptorInDialog(TxzShowingObject object, IProcessInterceptor ctx) {
            // A null or empty domain means no app command was recognised; only then is the text
            // used as a place.
            if (!TextUtils.isEmpty(object.getDomain())) return false;
            onHeard(object.getText(), ctx);
            return true;
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_speech, container, false);
        // Missing arguments fall back to navi_simple and -1, so by default the page plans a route.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        source = args.getString("speechSource", "navi_simple");
        from = args.getInt("speechFrom", -1);
        ((TextView) root.findViewById(R.id.tv_speech_prompt)).setText(prompt());
        heard = root.findViewById(R.id.tv_speech_heard);
        root.findViewById(R.id.tv_speech_close).setOnClickListener(v -> close());
        return root;
    }

    /**
     * Any source other than home_address or company_address gets the navigation prompt.
     */
    private int prompt() {
        return "home_address".equals(source) ? R.string.speech_prompt_home
                : "company_address".equals(source) ? R.string.speech_prompt_company : R.string.speech_prompt_navi;
    }

    @Override
    public void onStart() {
        super.onStart();
        // addBusiness puts this business at index 0, ahead of TxzAppTools, and ignores a second
        // add; without an engine nothing is opened or spoken, but the business stays registered.
        EngineManager.getInstance().addBusiness(business);
        TxzEngine engine = EngineManager.getEngine();
        if (engine != null) {
            engine.openDialog();
            engine.ttsManager().speak(getString(prompt()), null);
        }
    }

    @Override
    public void onStop() {
        EngineManager.getInstance().removeBusiness(business);
        if (lookup != null) lookup.dispose();
        // Closes the engine's dialog even when the page is left some other way than close().
        VoiceStateProxy.get().destroyVoice();
        super.onStop();
    }

    private void onHeard(String text, IProcessInterceptor ctx) {
        L.d(TAG, source + " heard " + text);
        heard.setText(text);
        Context app = MainApplication.getInstance();
        // Results with code 1 are dropped and only the first other result is used: code 0 is a
        // hit, and any other code is spoken as not found and closes the dialog. Lookup errors are
        // only logged and the page stays open. Example: source home_address with a hit gives type
        // 0, event 1100 and DestinationUpdateEntity(0, from, address).
        lookup = BaseSearchModel.getAddressByName(app, text, SpUtil.getCityCode(app))
                .filter(info -> info.code != 1).firstElement().subscribe(info -> {
                    if (info.code != 0) {
                        ctx.callBackInterceptor(app.getString(R.string.speech_not_found, text), true, null);
                    } else if ("home_address".equals(source) || "company_address".equals(source)) {
                        int type = "home_address".equals(source) ? 0 : 1;
                        UserDestinationsDao.get().update(app, type, info.latitude, info.longitude, info.address);
                        ctx.callBackInterceptor(app.getString(R.string.speech_destination_set, info.address), true, null);
                        EventBus.getDefault().post(new EventCenter<>(type == 0 ? 1100 : 1101,
                                new DestinationUpdateEntity(type, from, info.address)));
                        close();
                    } else {
                        ctx.callBackInterceptor(app.getString(R.string.speech_route, text), true, null);
                        Activity activity = getActivity();
                        close();
                        if (activity != null) {
                            EcManager.getManager().planRoute(activity,
                                    Uri.parse("geo://" + info.latitude + "," + info.longitude + "?q=" + Uri.encode(text)));
                        }
                    }
                }, e -> L.e(TAG, e));
    }

    private void close() {
        // Does nothing once the page is detached, already being removed, or after its state was
        // saved, where popBackStack would throw. Otherwise it pops back to and including the entry
        // named by the class's simple name, which must be the entry that showed this page.
        if (isAdded() && !isRemoving() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack(getClass().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
