package net.fennora.carman;

import android.content.Intent;
import android.os.Bundle;

import com.pelriria.sqzx.JumpProxy;
import com.pelriria.sqzx.R;

import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.MapSwitchManager;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.LayerManagerImpl;
import net.fennora.carman.common.bluetoothpair.BluetoothReceiver;

/**
 * The library's phone page: the host of the phone home screen, the phone layer stack, the cover
 * root and the fragment container of ActivityBridge; opens the map on a planned route
 * (MapSwitchManager.ACTION_PLAN_ROUTE).
 */
public class EcActivity extends BaseActivity {
    private LayerManagerImpl mLayers;
    private final BluetoothReceiver mBluetoothReceiver = new BluetoothReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ec);
        mLayers = new LayerManagerImpl(findViewById(R.id.layer_container));
        LayerManager.get().setPhoneImpl(mLayers);
        ActivityBridge.getImpl().setHost(this, R.id.fragment_container);
        JumpProxy.initActivity(this);
        mBluetoothReceiver.registerBluetoothReceiver(this);
        MapSwitchManager.get().onIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MapSwitchManager.get().onIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mBluetoothReceiver.unRegisterBluetoothReceiver(this);
        mLayers.release();
        if (LayerManager.get().getPhoneImpl() == mLayers) LayerManager.get().setPhoneImpl(null);
        super.onDestroy();
    }
}
