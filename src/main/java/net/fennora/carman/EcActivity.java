package net.fennora.carman;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.pelriria.sqzx.JumpProxy;
import com.pelriria.sqzx.R;

import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.MapSwitchManager;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.LayerManagerImpl;
import net.fennora.carman.common.bluetoothpair.BluetoothReceiver;
import net.fennora.carman.mirror.MirrorPalaceGridView;
import net.fennora.carman.speech.engine.EngineManager;

/**
 * The library's phone page: the host of the phone home screen (the home grid under the phone
 * layer stack), the cover root and the fragment container of ActivityBridge; opens the map on a
 * planned route (MapSwitchManager.ACTION_PLAN_ROUTE).
 */
public class EcActivity extends BaseActivity {
    private LayerManagerImpl mLayers;
    private MirrorPalaceGridView mHomeGrid;
    private final BluetoothReceiver mBluetoothReceiver = new BluetoothReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ec);
        mLayers = new LayerManagerImpl(findViewById(R.id.layer_container));
        LayerManager.get().setPhoneImpl(mLayers);
        // made after the phone layer stack is in place: the grid opens its tiles' layers there
        mHomeGrid = new MirrorPalaceGridView(this);
        ((ViewGroup) findViewById(R.id.ec_root)).addView(mHomeGrid, 0);
        EngineManager.getInstance().addController(mHomeGrid);
        ActivityBridge.getImpl().setHost(this, R.id.fragment_container);
        JumpProxy.initActivity(this);
        mBluetoothReceiver.registerBluetoothReceiver(this);
        MapSwitchManager.get().onIntent(getIntent());
    }

    /**
     * Brought back to the front (e.g. from the launcher): the home goes to its first page; a
     * planned route then opens the map.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHomeGrid.toHome();
        MapSwitchManager.get().onIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHomeGrid.onResume();
        mHomeGrid.onDisplay();
    }

    @Override
    protected void onPause() {
        mHomeGrid.onHidden();
        mHomeGrid.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mBluetoothReceiver.unRegisterBluetoothReceiver(this);
        EngineManager.getInstance().removeController(mHomeGrid);
        mHomeGrid.onDestroy();
        mLayers.release();
        if (LayerManager.get().getPhoneImpl() == mLayers) LayerManager.get().setPhoneImpl(null);
        super.onDestroy();
    }
}
