/*
 * Sets the app's launcher icon badge count on Huawei and Honor devices through a launcher content
 * provider, and does nothing on other devices. apply classifies the device from Build brand and
 * manufacturer via resolveFamily, clamps the count, builds the launcher activity class name, then
 * hands off to applyProvider, which calls each provider URI in turn.
 */
package com.briridor.miniphone

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle

/**
 * 华为/荣耀桌面角标：系统 badgenumber 通常最大 99，且需 package + class 写入桌面数据库。
 */
object HuaweiHonorLauncherBadge {

  enum class Family { HONOR, HUAWEI, NONE }

  const val VENDOR_BADGE_MAX = 99
  const val LAUNCHER_ACTIVITY = "MainActivityLauncher"

  @JvmStatic
  fun apply(context: Context, count: Int) {
    val familyFromId =
      resolveFamily(
        brand = Build.BRAND.orEmpty(),
        manufacturer = Build.MANUFACTURER.orEmpty(),
      )
    if (familyFromId == Family.NONE) return

    // Clamps to the vendor maximum, so 150 becomes 99 and -3 becomes 0.
    val badge = count.coerceIn(0, VENDOR_BADGE_MAX)
    val pkg = context.packageName
    val launcherClass = "$pkg.$LAUNCHER_ACTIVITY"
    val honorFirst = familyFromId == Family.HONOR
    applyProvider(context, pkg, launcherClass, badge, honorFirst)
  }

  private fun applyProvider(
    context: Context,
    pkg: String,
    launcherClass: String,
    count: Int,
    honorFirst: Boolean,
  ) {
    // Honor devices try the Honor provider first and then the Huawei one, while Huawei devices
    // only call the Huawei one.
    val urls =
      if (honorFirst) {
        listOf(
          "content://com.hihonor.android.launcher.settings/badge/",
          "content://com.huawei.android.launcher.settings/badge/",
        )
      } else {
        listOf("content://com.huawei.android.launcher.settings/badge/")
      }
    for (url in urls) {
      // Each call's failure is swallowed, so a missing provider does not stop the next URI or
      // throw to the caller.
      runCatching {
        val extras =
          Bundle()
            .apply {
              putString("package", pkg)
              putString("class", launcherClass)
              putInt("badgenumber", count)
            }
        context.contentResolver.call(Uri.parse(url), "change_badge", null, extras)
      }
    }
  }

  /** 根据 brand / manufacturer 判定是否走华为系 provider。 */
  @JvmStatic
  fun resolveFamily(brand: String, manufacturer: String): Family {
    val tokens = listOf(brand, manufacturer).map(String::lowercase)
    return when {
      // Honor is checked first, so a device whose tokens contain both honor and huawei counts as
      // HONOR.
      tokens.anyContains("honor") -> Family.HONOR
      tokens.anyContains("huawei", "harmony") -> Family.HUAWEI
      else -> Family.NONE
    }
  }

  private fun List<String>.anyContains(vararg needles: String): Boolean =
    any { token -> needles.any { token.contains(it) } }
}
