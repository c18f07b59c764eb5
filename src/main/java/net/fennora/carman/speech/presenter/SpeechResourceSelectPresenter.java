/*
 * Builds the list of selectable voice resources for the speech settings screen and applies the
 * user's choice. With the Txz engine, initView shows a loading indicator and asks the engine's TTS
 * manager for its model list. The result comes back asynchronously in onTtsModelsLoaded, which
 * turns each model into an entity with download progress, marks the one matching the current
 * model, and passes the title and list to the view. With any other engine it only logs. useSource
 * hands a chosen entity to TTSPresenter.
 */
package net.fennora.carman.speech.presenter;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.mirror.MirrorLoadingUtils;
import net.fennora.carman.speech.R;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.engine.OnSetRoleResultListener;
import net.fennora.carman.speech.inter.SpeechResourceView;
import net.fennora.carman.speech.model.TxzVoiceResourceEntity;
import net.fennora.carman.speech.model.VoiceResourceEntity;
import net.fennora.carman.speech.txz.tmp.ITmpModelListError;
import net.fennora.carman.speech.txz.tmp.ITmpTTSModel;
import net.fennora.carman.utils.L;

/**
 * Speech资源列表选择界面-presenter层
 */
public class SpeechResourceSelectPresenter {
    /**
     * Receives the loaded title and list; onTtsModelsLoaded checks it for null before each
     * callback.
     */
    private final SpeechResourceView view;

    public SpeechResourceSelectPresenter(SpeechResourceView view) {
        this.view = view;
    }

    public void initView() {
        if (EngineManager.isTxz()){
            L.d("SpeechResourceSelectPresenter", "init txz");
            loadTtsModels();
        }else {
            L.d("SpeechResourceSelectPresenter", "init xf");
        }
    }

    private void loadTtsModels() {
        // The indicator shown here is dismissed at the start of onTtsModelsLoaded, whether or not
        // an error was reported.
        MirrorLoadingUtils.show(view.getContext());
        EngineManager.getEngine().ttsManager().getTTSModelList(this::onTtsModelsLoaded);
    }

    /**
     * Passed as a method reference to getTTSModelList, so it returns null to satisfy the
     * callback's Void result.
     */
    private Void onTtsModelsLoaded(ITmpModelListError modelListError, List<ITmpTTSModel> ttsModels) {
        L.d("SpeechResourceSelectPresenter", "modelListError = " + modelListError + ",ttsModels = " + ttsModels);
        MirrorLoadingUtils.dismiss();
        // A null list sends nothing to the view; modelListError is only logged.
        if (ttsModels != null) {
            ArrayList<VoiceResourceEntity> resourceEntityList = new ArrayList<>();
            Context context = MainApplication.getInstance();
            ITmpTTSModel curTTSModel = EngineManager.getEngine().ttsManager().getCurTTSModel();
            TxzVoiceResourceEntity defEntity = null;
            for (int i = 0; i < ttsModels.size(); i++) {
                ITmpTTSModel ttsModel = ttsModels.get(i);
                if (ttsModel == null) {
                    continue;
                }
                // Progress is shown only when both lengths are positive; if either is zero, no
                // percentage is set.
                boolean isDownloading = ttsModel.getContentLength() > 0 && ttsModel.getDownloadLength() > 0;
                TxzVoiceResourceEntity entity = new TxzVoiceResourceEntity();
                // The id is the index in the engine's list, counting skipped null entries, so ids
                // can have gaps.
                entity.setId(i);
                entity.setTtsModel(ttsModel);
                entity.setFileName(ttsModel.getName());
                entity.setName(ttsModel.getName());
                entity.setDescribe(String.format(context.getString(R.string.voice_resource_desc), ttsModel.getName()));
                entity.setRes(R.drawable.theme_ivi_personal_voice_girlhead);
                if (isDownloading) {
                    // Multiplying before dividing keeps the integer percentage, e.g. 30 of 120
                    // bytes gives 30*100/120 = 25.
                    entity.setShowProgress((int) (ttsModel.getDownloadLength() * 100 / ttsModel.getContentLength()));
                }
                // Ids are compared ignoring case. If several models match, the last one becomes
                // the default. If none match, defEntity stays null and no title is sent.
                if (curTTSModel.getId().equalsIgnoreCase(ttsModel.getId())) {
                    L.d("SpeechResourceSelectPresenter", "default = " + ttsModel.getName());
                    defEntity = entity;
                }

                resourceEntityList.add(entity);
            }
            L.d("SpeechResourceSelectPresenter", "default resource = " + defEntity);
            if (view != null && defEntity != null) {
                view.onLoadTittle(defEntity);
            }
            if (view != null) {
                view.onResourceLoaded(resourceEntityList);
            }
        }
        return null;
    }

    /**
     * A null entity does nothing, and the listener is never called.
     */
    public void useSource(VoiceResourceEntity entity, OnSetRoleResultListener listener) {
        Application app = MainApplication.getInstance();
        if (entity != null) {
            TTSPresenter.getPresenter(app).setTTSRole(entity, listener);
        }
    }
}
