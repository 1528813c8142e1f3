package com.zalrebex.project

import android.os.Bundle
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.managers.ShareManager

/**
 * The target of shares from other apps (SEND and SEND_MULTIPLE): hands the intent to [ShareManager], which opens the
 * forward screen, and closes once that is done (after the storage permission is answered, when it is asked for).
 */
class ShareActivity : AbstractZangiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!ShareManager.startWithIntent(intent, this) || ZangiPermissionUtils.hasPermission(this, 1007, false, null)) {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        finish()
    }
}
