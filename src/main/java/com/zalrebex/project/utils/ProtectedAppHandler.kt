package com.zalrebex.project.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * Some device makers stop apps in the background unless the user allows them to start on their own; then
 * messages and calls don't arrive. On such a device this asks the user once to allow it in the maker's settings.
 */
class ProtectedAppHandler private constructor() {

    /** Once, on a device whose maker has an autostart settings screen, offers to open that screen. */
    fun showAutostartOption(activity: Activity?) {
        activity ?: return
        if (activity.isFinishing || ZangiConfigurationService.getBoolean(AUTOSTART_ASKED, false)) return
        val intent = autostartIntents(Build.MANUFACTURER).firstOrNull { resolves(activity, it) } ?: return
        ZangiConfigurationService.putBoolean(AUTOSTART_ASKED, true, true)
        AlertDialog.Builder(activity)
            .setTitle(R.string.autostart_alert_title)
            .setMessage(R.string.autostart_alert_text)
            .setPositiveButton(R.string.go_to_settings) { _, _ -> activity.startActivity(intent) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun autostartIntents(manufacturer: String?): List<Intent> {
        val components = when (manufacturer?.lowercase()) {
            "xiaomi", "redmi", "poco" -> listOf("com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity")
            "huawei", "honor" -> listOf(
                "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity"
            )
            "oppo", "realme" -> listOf(
                "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity"
            )
            "vivo" -> listOf("com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
            "letv" -> listOf("com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity")
            "asus" -> listOf("com.asus.mobilemanager" to "com.asus.mobilemanager.entry.FunctionActivity")
            else -> emptyList()
        }
        return components.map { Intent().setComponent(ComponentName(it.first, it.second)) }
    }

    companion object {
        private const val AUTOSTART_ASKED = "com.vrmessaging.vrapp.AUTOSTART_ASKED"
        private val instance = ProtectedAppHandler()

        @JvmStatic
        fun getInstance(): ProtectedAppHandler = instance
    }
}

private const val XIAOMI_PERMISSION_ASKED = "com.vrmessaging.vrapp.XIAOMI_PERMISSION_ASKED"

private fun resolves(activity: Activity, intent: Intent): Boolean =
    activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null

/**
 * Once, on a Xiaomi device, offers to open the app's extra permissions (show on the lock screen, open windows
 * from the background), which incoming calls and notifications need there.
 */
fun showXiaomiPermissionDialog(activity: Activity?) {
    activity ?: return
    if (!Build.MANUFACTURER.equals("xiaomi", true) || activity.isFinishing) return
    if (ZangiConfigurationService.getBoolean(XIAOMI_PERMISSION_ASKED, false)) return
    val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        .putExtra("extra_pkgname", activity.packageName)
    if (!resolves(activity, intent)) return
    ZangiConfigurationService.putBoolean(XIAOMI_PERMISSION_ASKED, true, true)
    AlertDialog.Builder(activity)
        .setTitle(R.string.xiaomi_permission_alert_title)
        .setMessage(R.string.xiaomi_permission_alert_text)
        .setPositiveButton(R.string.go_to_settings) { _, _ -> activity.startActivity(intent) }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
