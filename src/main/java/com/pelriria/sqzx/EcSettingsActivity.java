/*
 * Shows and edits two library settings: a net-link switch and a list of voice roles. The
 * presenter, built with this activity as its view, fills the page through onLoadTittle, which
 * names the current voice, and onResourceLoaded, which builds one row per voice. Tapping a row
 * asks the presenter to use that voice; a success runs initView again.
 */
package com.pelriria.sqzx;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import net.fennora.carman.ec.EcManager;
import net.fennora.carman.speech.inter.SpeechResourceView;
import net.fennora.carman.speech.model.VoiceResourceEntity;
import net.fennora.carman.speech.presenter.SpeechResourceSelectPresenter;

import java.util.List;

/**
 * The library's settings page: the net-link switch and the voice role picker (a tap switches the
 * voice).
 */
public class EcSettingsActivity extends AppCompatActivity implements SpeechResourceView {
    private SwitchCompat vNetLink;
    private TextView vVoiceCurrent;
    private LinearLayout vVoiceRoles;
    private SpeechResourceSelectPresenter mSpeechPresenter;
    private VoiceResourceEntity mCurrentVoice;
    private final CompoundButton.OnCheckedChangeListener mNetLinkListener =
            (button, enabled) -> EcManager.getEcSettings().setNetLinkServiceEnabled(enabled);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        setContentView(R.layout.activity_ec_settings);
        vNetLink = findViewById(R.id.sw_net_link);
        vVoiceCurrent = findViewById(R.id.tv_voice_current);
        vVoiceRoles = findViewById(R.id.ll_voice_roles);
        mSpeechPresenter = new SpeechResourceSelectPresenter(this);
        mSpeechPresenter.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch shows the current setting; only a user toggle changes it.
        vNetLink.setOnCheckedChangeListener(null);
        vNetLink.setChecked(EcManager.getEcSettings().isNetLinkServiceEnabled());
        vNetLink.setOnCheckedChangeListener(mNetLinkListener);
    }

    @Override
    public Context getContext() {
        // The presenter takes its Context from here.
        return this;
    }

    @Override
    public void onLoadTittle(VoiceResourceEntity current) {
        // Kept only until the next onResourceLoaded, which uses it to mark the row in use.
        mCurrentVoice = current;
        vVoiceCurrent.setText(getString(R.string.voice_role_current, current.getName()));
    }

    /** One row per voice: name, description, downloaded percent, the one in use marked. */
    @Override
    public void onResourceLoaded(List<VoiceResourceEntity> resources) {
        vVoiceRoles.removeAllViews();
        for (VoiceResourceEntity entity : resources) {
            StringBuilder text = new StringBuilder(entity.getName()).append("  ").append(entity.getDescribe());
            // A negative value means no download progress is shown for that voice.
            if (entity.getShowProgress() >= 0) text.append("  ").append(getString(R.string.voice_role_progress, entity.getShowProgress()));
            // Reference comparison: the mark appears only when onLoadTittle handed over this same
            // object before the list arrived.
            if (entity == mCurrentVoice) text.append(getString(R.string.voice_role_in_use));
            TextView row = new TextView(this);
            row.setText(text);
            row.setTextColor(getColor(R.color.demo_text));
            // These paddings are raw pixels, not density-independent units.
            row.setPadding(0, 24, 0, 24);
            row.setCompoundDrawablesWithIntrinsicBounds(entity.getRes(), 0, 0, 0);
            row.setCompoundDrawablePadding(24);
            row.setOnClickListener(v -> mSpeechPresenter.useSource(entity, this::onVoiceSet));
            vVoiceRoles.addView(row);
        }
        // Cleared so a later list with no new title before it marks no row.
        mCurrentVoice = null;
    }

    private void onVoiceSet(boolean success) {
        if (success) {
            // Runs initView again, the same call that first filled the page in onCreate.
            mSpeechPresenter.initView();
        } else {
            Toast.makeText(this, R.string.voice_role_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
