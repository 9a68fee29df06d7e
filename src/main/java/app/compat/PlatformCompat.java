/*
 * Static wrappers around three platform calls: building an empty WindowInsets.Builder, setting a
 * view's transition visibility, and binding a service with BIND_AUTO_CREATE.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowInsets;

import com.hihonor.push.sdk.o0_2;
import com.hihonor.push.sdk.t0_2;

public abstract class PlatformCompat {

    public static WindowInsets.Builder createBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setTransitionVisible(int visibility, View item) {
        item.setTransitionVisibility(visibility);
    }

    public static boolean bindServiceCompat(Context context, Intent intent, t0_2 handler, o0_2 connection) {
        // Passes the flags first, then the two extra arguments, and returns bindService's result
        // unchanged.
        return context.bindService(intent, Context.BIND_AUTO_CREATE, handler, connection);
    }
}
