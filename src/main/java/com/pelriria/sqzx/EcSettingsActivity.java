package com.pelriria.sqzx;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import net.fennora.carman.ec.EcManager;

/**
 * The library's settings page: the net-link switch.
 */
public class EcSettingsActivity extends AppCompatActivity {
    private SwitchCompat vNetLink;
    private final CompoundButton.OnCheckedChangeListener mNetLinkListener =
            (button, enabled) -> EcManager.getEcSettings().setNetLinkServiceEnabled(enabled);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        setContentView(R.layout.activity_ec_settings);
        vNetLink = findViewById(R.id.sw_net_link);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch shows the current setting; only a user toggle changes it.
        vNetLink.setOnCheckedChangeListener(null);
        vNetLink.setChecked(EcManager.getEcSettings().isNetLinkServiceEnabled());
        vNetLink.setOnCheckedChangeListener(mNetLinkListener);
    }
}
