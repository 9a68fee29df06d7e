/*
 * Runnable that casts target by kind. Kind 0 sends it as a Bridge to ShakeMenu$4.runWithBridge,
 * kind 1 as a CapgoUpdater to CapgoUpdater.runTask, and any other kind as an AlertDialog to
 * ShakeMenu.handleDialog.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import com.getcapacitor.Bridge;

public final class UiTask implements Runnable {
    // Selects which action run() performs on the target
    public final int kind;

    public final Object target;

    public UiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                ShakeMenu$4.runWithBridge((Bridge) obj);
                return;
            case 1:
                CapgoUpdater.runTask((CapgoUpdater) obj);
                return;
            default:
                ShakeMenu.handleDialog((AlertDialog) obj);
                return;
        }
    }
}
