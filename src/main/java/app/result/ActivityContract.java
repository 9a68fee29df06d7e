/*
 * Subclasses turn an input into a launch Intent and parse the result code and Intent; the default
 * fallback is null.
 */
package app.result;

import android.content.Context;
import android.content.Intent;

import results.ImmediateResult;

public abstract class ActivityContract {

    public abstract Intent createIntent(Context context, Object input);

    public ImmediateResult createFallbackResult(Context context, Object input) {
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);
}
