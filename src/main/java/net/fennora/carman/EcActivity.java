package net.fennora.carman;

import android.os.Bundle;

import com.pelriria.sqzx.JumpProxy;
import com.pelriria.sqzx.R;

import net.fennora.carman.common.base.BaseActivity;

/**
 * The library's phone page: the host of the phone home screen.
 */
public class EcActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ec);
        JumpProxy.initActivity(this);
    }
}
