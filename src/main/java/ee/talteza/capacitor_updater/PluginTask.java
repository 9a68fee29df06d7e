/*
 * Runnable that carries the arguments for one of two CapacitorUpdaterPlugin handlers. The
 * constructor that is called fixes mode. With a BundleInfo, mode is 0 and run calls handleBundle.
 * With a PluginCall, mode is 1 and run calls handleCall. Each field is passed through unchanged in
 * the order its handler takes.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class PluginTask implements Runnable {
    // 0 runs the bundle handler, 1 runs the call handler
    public final int mode;

    public final CapacitorUpdaterPlugin plugin;

    public final String firstValue;

    /**
     * Holds the BundleInfo in mode 0 and the PluginCall otherwise; run casts it back according to
     * mode.
     */
    public final Object target;

    public final String secondValue;

    public final JSObject data;

    public final boolean flag;

    public PluginTask(CapacitorUpdaterPlugin plugin, String firstValue, String secondValue, boolean flag, JSObject data, PluginCall call) {
        this.mode = 1;
        this.plugin = plugin;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.flag = flag;
        this.data = data;
        this.target = call;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 is set only by the BundleInfo constructor, so this cast matches what that
                // constructor stored.
                CapacitorUpdaterPlugin.handleBundle(this.plugin, this.firstValue, (BundleInfo) this.target, this.secondValue, this.data, this.flag);
                return;
            default:
                CapacitorUpdaterPlugin.handleCall(this.plugin, this.firstValue, this.secondValue, this.flag, this.data, (PluginCall) this.target);
                return;
        }
    }

    public PluginTask(CapacitorUpdaterPlugin plugin, String firstValue, BundleInfo bundle, String secondValue, JSObject data, boolean flag) {
        this.mode = 0;
        this.plugin = plugin;
        this.firstValue = firstValue;
        this.target = bundle;
        this.secondValue = secondValue;
        this.data = data;
        this.flag = flag;
    }
}
