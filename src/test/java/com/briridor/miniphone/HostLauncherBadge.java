package com.briridor.miniphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * A Huawei or Honor launcher's badge provider (content://<launcher>.settings/badge/, method
 * change_badge): it keeps the badgenumber given for a package's launcher activity and refuses a
 * class that the package's launcher does not show.
 */
public class HostLauncherBadge extends ContentProvider {
  /** The badge number the launcher shows, by "package/class". */
  static final Map<String, Integer> BADGES = new HashMap<>();
  /** Whether this device's launcher has a badge provider. */
  private static boolean installed;

  /** On a huawei or honor device, installs that launcher's badge provider. */
  static void installFor(String brand) {
    BADGES.clear();
    String lower = brand.toLowerCase(java.util.Locale.ROOT);
    installed = lower.contains("honor") || lower.contains("huawei");
    if (lower.contains("honor")) Robolectric.setupContentProvider(HostLauncherBadge.class, "com.hihonor.android.launcher.settings");
    else if (installed) Robolectric.setupContentProvider(HostLauncherBadge.class, "com.huawei.android.launcher.settings");
  }

  /** The launcher activity that the package's icon opens, as the launcher finds it. */
  private static String launcherClass(String pkg) {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
    for (ResolveInfo info : org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
      return info.activityInfo.name;
    }
    return null;
  }

  /** What the launcher shows on the app's icon. */
  static String shown() {
    String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
    if (!installed) return "this launcher has no badge provider";
    int count = BADGES.getOrDefault(pkg + "/" + launcherClass(pkg), 0);
    return count > 0 ? "launcher badge on " + pkg + ": " + count : "no launcher badge on " + pkg;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"change_badge".equals(method) || extras == null) throw new IllegalArgumentException("unknown method " + method);
    String pkg = extras.getString("package");
    String cls = extras.getString("class");
    if (cls == null || !cls.equals(launcherClass(pkg))) throw new IllegalArgumentException("no launcher activity " + cls + " in " + pkg);
    BADGES.put(pkg + "/" + cls, Math.max(0, extras.getInt("badgenumber")));
    return new Bundle();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
