/*
 * A dialog inflated from a fixed layout that shows either an enter/cancel pair or a single centre
 * button. The choice is made each time show runs. Each button dismisses the dialog, then calls the
 * optional OnActionListener and then the optional onActionListener, in that order. A cancel by
 * back or outside touch reaches only the positive/negative listener, with false.
 */
package net.fennora.carman.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.fennora.carman.common.R;

/**
 * A dialog with a title, a content text and either an enter/cancel pair or a single centre
 * button: the centre button when its text is set and the pair's is not. A button closes the
 * dialog, then tells the listeners.
 */
public class StandardDialog extends Dialog {

    /** Button listener: override the buttons you need. */
    public static class OnActionListener {
        public void onEnterClick() {
        }

        public void onCancelClick() {
        }

        public void onCenterEnterClick() {
        }
    }

    /** Positive (enter or centre) / negative listener; clickImmediately is false when cancelled by back or outside touch. */
    public interface onActionListener {
        void onPositiveClick();

        void onNegativeClick(boolean clickImmediately);
    }

    /**
     * Protected so subclasses can show and read the check box.
     */
    protected final CheckBox vChecked;
    private final TextView vTitle;
    private final TextView vContent;
    private final Button vEnter;
    private final Button vCancel;
    private final Button vCenter;
    private final View vPair;
    /**
     * Set by either the enter or the cancel text; once set, the pair is shown.
     */
    protected boolean pairTextSet;
    protected boolean centerTextSet;
    private OnActionListener actionListener;
    private onActionListener positiveNegativeListener;

    public StandardDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_standard);
        vTitle = findViewById(R.id.tv_dialog_title);
        vContent = findViewById(R.id.tv_dialog_content);
        vChecked = findViewById(R.id.cb_dialog_checked);
        vEnter = findViewById(R.id.btn_dialog_enter);
        vCancel = findViewById(R.id.btn_dialog_cancel);
        vCenter = findViewById(R.id.btn_dialog_center);
        vPair = findViewById(R.id.ll_dialog_buttons);
        vEnter.setOnClickListener(v -> onEnter());
        vCancel.setOnClickListener(v -> onCancelButton());
        vCenter.setOnClickListener(v -> onCenter());
        // Fires only on cancel; the buttons call dismiss instead, so they never reach this path.
        setOnCancelListener(d -> {
            if (positiveNegativeListener != null) positiveNegativeListener.onNegativeClick(false);
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        vTitle.setText(title);
        // An empty or null title hides the title view.
        vTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setTitle(String title) {
        setTitle((CharSequence) title);
    }

    public void setContent(String content) {
        vContent.setText(content);
    }

    public void setContent(int resId) {
        vContent.setText(resId);
    }

    public void setEnterText(String text) {
        vEnter.setText(text);
        pairTextSet = true;
    }

    public void setCancelText(String text) {
        vCancel.setText(text);
        pairTextSet = true;
    }

    public void setCenterEnterText(int resId) {
        vCenter.setText(resId);
        centerTextSet = true;
    }

    public void setActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    public void setActionListener(onActionListener listener) {
        positiveNegativeListener = listener;
    }

    /**
     * With only the centre text set, the centre button shows. With the pair text set, or with
     * neither set, the pair shows.
     */
    protected boolean showsCenterButton() {
        return centerTextSet && !pairTextSet;
    }

    @Override
    public void show() {
        // Visibility is worked out on each show, so texts set after showing take effect at the
        // next show.
        boolean center = showsCenterButton();
        vCenter.setVisibility(center ? View.VISIBLE : View.GONE);
        vPair.setVisibility(center ? View.GONE : View.VISIBLE);
        super.show();
    }

    protected void onEnter() {
        // The dialog closes before any listener runs, so a listener may open another dialog.
        dismiss();
        if (actionListener != null) actionListener.onEnterClick();
        if (positiveNegativeListener != null) positiveNegativeListener.onPositiveClick();
    }

    protected void onCancelButton() {
        dismiss();
        if (actionListener != null) actionListener.onCancelClick();
        // true marks a button press, unlike the false sent on back or outside touch.
        if (positiveNegativeListener != null) positiveNegativeListener.onNegativeClick(true);
    }

    protected void onCenter() {
        dismiss();
        if (actionListener != null) actionListener.onCenterEnterClick();
        // The centre button counts as positive for the positive/negative listener.
        if (positiveNegativeListener != null) positiveNegativeListener.onPositiveClick();
    }
}
