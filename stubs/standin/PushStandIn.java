/*
 * Stand-in support shared by the push SDK stand-ins in stubs/ (Huawei, Honor, vivo, Xiaomi, OPPO),
 * which are not served by any registry. Not part of any vendor SDK.
 *
 * Settings (Java system properties, read on each call):
 *   standin.push.<vendor>.supported = false   the vendor's push service is missing on this device
 *   standin.push.<vendor>.register  = fail    registration is refused by the vendor's server
 * By default the service is there and registration succeeds with a token that the stand-in makes
 * once per app and vendor and keeps in the app's own storage until it is deleted.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public final class PushStandIn {
  /** The error code a refused registration reports. */
  public static final int REFUSED = 907;

  private static final String PREFS = "standin.push.tokens";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private PushStandIn() {}

  public static boolean supported(String vendor) {
    return !"false".equalsIgnoreCase(System.getProperty("standin.push." + vendor + ".supported"));
  }

  public static boolean refused(String vendor) {
    return "fail".equalsIgnoreCase(System.getProperty("standin.push." + vendor + ".register"));
  }

  /** The app's token for this vendor, made on first use and kept until {@link #deleteToken}. */
  public static synchronized String token(Context context, String vendor) {
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String token = prefs.getString(vendor, null);
    if (token == null) {
      token = vendor + "-" + UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString(vendor, token).apply();
    }
    return token;
  }

  public static synchronized void deleteToken(Context context, String vendor) {
    context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().remove(vendor).apply();
  }

  /** SDK results arrive later, on the main thread, as a vendor's service answer would. */
  public static void later(Runnable action) {
    MAIN.post(action);
  }
}
