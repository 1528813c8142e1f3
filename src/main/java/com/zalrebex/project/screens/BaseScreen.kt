package com.zalrebex.project.screens

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.zalrebex.project.Engine
import com.zalrebex.project.ScreenService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R

/** Base of the app's screens: messages, the keyboard, and screens opened from this one. */
open class BaseScreen : Fragment() {

    val isOnline: Boolean
        get() = ZangiNetworkService.isOnline()

    fun showInfoMessage(@StringRes message: Int) {
        context?.let { showCustomToast(it, message) }
    }

    fun showAlertWithMessage(@StringRes message: Int) {
        activity?.let {
            if (!it.isFinishing) AlertDialog.Builder(it).setTitle(R.string.titel_zangi).setMessage(message).setPositiveButton(R.string.ok, null).show()
        }
    }

    fun showKeyPad(view: View?) {
        view ?: return
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyPad(view: View?) {
        view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Opens [fragmentClass] in its own [activityClass] screen; the answer comes to onActivityResult. */
    fun showCountryListFragment(fragmentClass: Class<*>, activityClass: Class<*>, intent: Intent, requestCode: Int) {
        intent.setClass(requireContext(), activityClass)
        intent.putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragmentClass.name)
        startActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun showCustomToast(context: Context, @StringRes message: Int) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun getScreenService(): ScreenService = Engine.getInstance().screenService
    }
}
