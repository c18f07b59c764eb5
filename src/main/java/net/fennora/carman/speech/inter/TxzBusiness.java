package net.fennora.carman.speech.inter;

import net.fennora.carman.speech.IProcessInterceptor;
import net.fennora.carman.speech.txz.TxzShowingObject;

/**
 * A voice business the engine runs: set up at engine start (setComponent, then onInit) and torn
 * down at its stop (onDestroy); it hears wake words, every result of the dialog and the car's
 * page. The defaults do nothing.
 */
public abstract class TxzBusiness implements ITxzController {
    /** A voice dialog opened. */
    public void newSession() {
    }

    public void onInit() {
    }

    public void onDestroy() {
    }

    /** Registers this business's parts with the engine. */
    public void setComponent() {
    }

    /** A result was recognised in the dialog (before any business handles it). */
    public void doShowing(TxzShowingObject object) {
    }

    /** True when this business handled the dialog's result; false leaves it to the engine. */
    public boolean processInterceptorInDialog(TxzShowingObject object, IProcessInterceptor ctx) {
        return false;
    }

    /** The car shows this page (0: its home). */
    public void receiveCarPage(int page) {
    }

    /** Why this business may not run now (spoken instead), or null. */
    public String getDisableReason(int action, boolean isWakeUpCmd) {
        return null;
    }
}
