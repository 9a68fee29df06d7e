/*
 * Runnable that stores a target and two arguments and, when run, forwards them to one of eight
 * static plugin or shake-menu handlers chosen by kind. Kinds 0 to 6 each have their own handler,
 * and any other value goes to ShakeMenu.handleDialogError. run casts every Object to the chosen
 * handler's parameter types, so a kind paired with the wrong arguments throws ClassCastException
 * only when the task runs.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public final class DispatchTask implements Runnable {
    // Selects the handler invoked by run()
    public final int kind;

    public final Object target;

    /**
     * Its type depends on kind, for example the Map in kind 0 and the Semaphore in kind 4.
     */
    public final Object secondArg;

    /**
     * Its type depends on kind, for example the PluginCall in kind 1 and the AtomicReference in
     * kind 4.
     */
    public final Object firstArg;

    /**
     * Fixes kind 2 and stores value as firstArg and webView as secondArg, the order that case 2
     * reads them back in.
     */
    public DispatchTask(CapacitorUpdaterPlugin plugin, WebView webView, String value) {
        this.kind = 2;
        this.target = plugin;
        this.secondArg = webView;
        this.firstArg = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CapacitorUpdaterPlugin$2.handleEvent((CapacitorUpdaterPlugin$2) this.target, (String) this.firstArg, (Map) this.secondArg);
                return;
            case 1:
                CapacitorUpdaterPlugin.handleCallResult((CapacitorUpdaterPlugin) this.target, (PluginCall) this.firstArg, (Boolean) this.secondArg);
                return;
            case 2:
                CapacitorUpdaterPlugin.handleWebView((CapacitorUpdaterPlugin) this.target, (WebView) this.secondArg, (String) this.firstArg);
                return;
            case 3:
                CapacitorUpdaterPlugin.handleValueCall((CapacitorUpdaterPlugin) this.target, (String) this.firstArg, (PluginCall) this.secondArg);
                return;
            case 4:
                CapacitorUpdaterPlugin.handleBlockingResult((CapacitorUpdaterPlugin) this.target, (AtomicReference) this.firstArg, (Semaphore) this.secondArg);
                return;
            case 5:
                ShakeMenu.handleDialogState((ShakeMenu) this.target, (AlertDialog) this.firstArg, (boolean[]) this.secondArg);
                return;
            case 6:
                ShakeMenu.handleError((ShakeMenu) this.target, (String) this.firstArg, (Exception) this.secondArg);
                return;
            default:
                ShakeMenu.handleDialogError((ShakeMenu) this.target, (AlertDialog) this.firstArg, (Exception) this.secondArg);
                return;
        }
    }

    /**
     * The caller must pair kind with a target and arguments of the types that kind's handler casts
     * to.
     */
    public DispatchTask(Object target, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
