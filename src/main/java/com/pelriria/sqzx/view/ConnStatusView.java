/*
 * Shows a connection's type, state, device name and identifier, plus a checkbox and a
 * saved-traffic label, and turns user actions into calls on one OnDisconnectClickListener. The
 * host pushes state in through the setters. The disconnect button keeps its mode in its own label:
 * a click on a non-USB link turns it into a reconnect button until setConnectStatus(1) restores
 * it. setConnectStatus(2) disables the checkbox and both send buttons.
 */
package com.pelriria.sqzx.view;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriria.sqzx.R;

public class ConnStatusView extends FrameLayout {
    private TextView vConnectType;
    private TextView vConnectStatus;
    private TextView vConnectHuid;
    private TextView vConnectName;
    private Button vDisconnect;
    private Button vSendEditor;
    private Button vSendPhoneInfo;
    private CheckBox vCheckBox;
    private TextView vNetFlow;
    private OnDisconnectClickListener mListener;

    /**
     * Kept in a field so setNetLinkInfo can detach and reattach this same instance around
     * programmatic checkbox updates.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mListener != null) {
                mListener.onNetLinkServiceEnabled(isChecked);
            }
        }
    };

    public ConnStatusView(@NonNull Context context) {
        this(context, null);
    }

    public ConnStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnStatusView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_conn_status, this);

        vConnectType = findViewById(R.id.tv_conn_type);
        vConnectStatus = findViewById(R.id.tv_conn_status);
        vConnectHuid = findViewById(R.id.tv_conn_huid);
        vConnectName = findViewById(R.id.tv_conn_device);
        vDisconnect = findViewById(R.id.btn_disconnect);
        vSendEditor = findViewById(R.id.btn_send_editor);
        vSendPhoneInfo = findViewById(R.id.btn_send_phone_info);
        vCheckBox = findViewById(R.id.check_box);
        vNetFlow = findViewById(R.id.tv_net_flow);

        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        vDisconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The label is the mode flag: "重新连接" (reconnect) fires onAgainConnectClick and
                    // any other text fires onDisconnectClick, so changing this string or the one
                    // set in setConnectStatus changes which callback runs.
                    if (vDisconnect.getText().toString().equals("重新连接")){
                        mListener.onAgainConnectClick();
                    }else {
                        mListener.onDisconnectClick();
                        // Compares with the text written by setConnectType(1), so a USB link keeps
                        // the disconnect label and a later click calls onDisconnectClick again.
                        // setConnectStatus(2) blanks this text, so if it runs before the click,
                        // even a USB link switches to reconnect mode.
                        if(!vConnectType.getText().toString().equals("USB")){
                            vDisconnect.setText("重新连接");
                        }

                    }

                }
            }
        });

        vSendEditor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSendEditorClick();
                }
            }
        });

        vSendPhoneInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSendPhoneInfoClick();
                }
            }
        });
    }

    /**
     * 1: USB连接
     * 2: 热点连接
     * 3: P2P连接
     */
    public void setConnectType(int type) {
        // Any value other than 1, 2 or 3 leaves the previous label unchanged.
        switch (type) {
            case 1:
                vConnectType.setText("USB");
                break;
            case 2:
                vConnectType.setText("热点");
                break;
            case 3:
                vConnectType.setText("P2P");
                break;
        }
    }

    /**
     * 1: 连接成功
     * 2: 连接断开
     * 3: 虚拟屏投屏中
     * 4: 屏幕镜像投屏中
     */
    public void setConnectStatus(int status) {
        // Statuses 3 and 4 only change the status text and leave button enablement and the
        // disconnect label as they were; any other value changes nothing.
        switch (status) {
            // Disables the actions that need a live link and blanks the info labels; the
            // disconnect button's label is left as it was.
            case 2:
                vCheckBox.setEnabled(false);
                vSendEditor.setEnabled(false);
                vSendPhoneInfo.setEnabled(false);

                vConnectStatus.setText("");
                vConnectType.setText("");
                vConnectName.setText("");
                vConnectHuid.setText("");
                break;
            case 1:
                vCheckBox.setEnabled(true);
                vSendEditor.setEnabled(true);
                vSendPhoneInfo.setEnabled(true);

                vConnectStatus.setText("已连接");
                // Puts the button back into disconnect mode after the click handler switched it to
                // reconnect.
                vDisconnect.setText("断开连接");
                break;
            case 3:
                vConnectStatus.setText("虚拟屏投屏中");
                break;
            case 4:
                vConnectStatus.setText("屏幕镜像投屏中");
                break;
        }
    }

    public void setConnectHuid(String huid) {
        vConnectHuid.setText(huid);
    }

    public void setConnectName(String name) {
        vConnectName.setText(name);
    }

    public void setNetLinkInfo(boolean enabled) {
        setNetLinkInfo(enabled, 0);
    }

    public void setNetLinkInfo(boolean enabled, long netFlow) {
        // netFlow is multiplied by 1024 before formatting, so it is taken as kilobytes: 2048
        // becomes 2,097,152 bytes, shown as about 2 MB. Zero or negative values leave the previous
        // label text in place.
        if (netFlow > 0) {
            String fileSize = Formatter.formatFileSize(getContext(), netFlow * 1024);
            vNetFlow.setText(String.format("节省流量%s", fileSize));
        }

        // Detaching the listener while setting the state keeps this programmatic update from being
        // reported back through onNetLinkServiceEnabled as if the user had toggled it.
        vCheckBox.setOnCheckedChangeListener(null);
        vCheckBox.setChecked(enabled);
        vCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    public void setOnDisconnectClickListener(OnDisconnectClickListener listener) {
        mListener = listener;
    }

    public interface OnDisconnectClickListener {
        void onAgainConnectClick();
        void onDisconnectClick();
        void onSendEditorClick();
        void onSendPhoneInfoClick();
        void onNetLinkServiceEnabled(boolean enabled);
    }
}
