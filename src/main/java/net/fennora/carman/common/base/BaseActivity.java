package net.fennora.carman.common.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import net.fennora.carman.common.R;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.LayerManagerImpl;
import net.fennora.carman.common.view.BaseCoverLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's activity base: its cover root (view id cover_root), back through covers and
 * phone layers, the screen-capture request, and work run once the next pause has finished.
 */
public class BaseActivity extends AppCompatActivity {
    private static final long LIGHT_MS = 10000;

    /** The screen-capture answer: the projection (null unless granted) and the result code. */
    public interface MediaProjectionCallback {
        void onResult(MediaProjection mediaProjection, int resultCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> onPauseRunnables = new ArrayList<>();
    private final Runnable darkRunnable = () -> getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    private MediaProjectionCallback projectionCallback;
    private boolean showing;
    private final ActivityResultLauncher<Intent> projectionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onProjectionResult);

    /** The cover root of this page, or null when its layout has none. */
    public BaseCoverLayout getCoverRoot() {
        View root = findViewById(R.id.cover_root);
        return root instanceof BaseCoverLayout ? (BaseCoverLayout) root : null;
    }

    /**
     * Back closes the top cover view, then the top fragment, then goes to this page's top phone
     * layer (which handles it or is closed), then goes on as usual.
     */
    @Override
    public void onBackPressed() {
        BaseCoverLayout cover = getCoverRoot();
        View top = cover == null ? null : cover.getTopView();
        if (top != null) {
            cover.removeView(top);
            return;
        }
        LayerManagerImpl layers = LayerManager.get().getPhoneImpl();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && layers != null
                && layers.getContainer().getContext() == this && (layers.onBackPressed() || layers.pop())) {
            return;
        }
        super.onBackPressed();
    }

    /** True while this page is in front (resumed). */
    public boolean isShowing() {
        return showing;
    }

    /** True when this page is shown on the car's virtual display. */
    public boolean isVirtualMapChannel() {
        return getWindowManager().getDefaultDisplay().getDisplayId() == MediaProjectService.getInstance().getDefaultDisplayId();
    }

    /** Turns the screen on and keeps it on for a while, then lets it dim again. */
    public void lightScreenAndDarkLater() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        handler.removeCallbacks(darkRunnable);
        handler.postDelayed(darkRunnable, LIGHT_MS);
    }

    /** Asks for screen capture; the answer reaches the callback. */
    public void requestMediaProjection(MediaProjectionCallback callback) {
        projectionCallback = callback;
        try {
            projectionLauncher.launch(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent());
        } catch (ActivityNotFoundException e) {
            projectionCallback = null;
            callback.onResult(null, RESULT_CANCELED);
        }
    }

    private void onProjectionResult(ActivityResult result) {
        MediaProjectionCallback callback = projectionCallback;
        projectionCallback = null;
        if (callback == null) return;
        MediaProjection projection = null;
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(result.getResultCode(), result.getData());
        }
        callback.onResult(projection, result.getResultCode());
    }

    /** Runs the runnable once, after the next onPause has finished. */
    public void runOnceOnPauseFinished(Runnable runnable) {
        onPauseRunnables.add(runnable);
    }

    public void removeRunOnceOnPauseFinishedRunnable(Runnable runnable) {
        onPauseRunnables.remove(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        showing = false;
        for (Runnable runnable : new ArrayList<>(onPauseRunnables)) handler.post(runnable);
        onPauseRunnables.clear();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(darkRunnable);
        super.onDestroy();
    }
}
