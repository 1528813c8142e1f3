/*
 * Shows a web payment page in a JavaScript-enabled WebView for the username passed in the intent.
 * onCreate binds the views and calls getVrappPaymentToken. Only when the device is online does
 * that method fetch a token on a background thread, build the page URL from a configured base, the
 * username, the language and the token, then load it on the UI thread and hide the progress
 * overlay. When offline, nothing is loaded and the overlay stays visible.
 */
package com.zalrebex.project.utils

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import res.IdRes
import res.LayoutRes

class VRappPaymentActivity : AppCompatActivity() {

    private val TAG = VRappPaymentActivity::class.java.canonicalName
    private var url: String = ""
    private lateinit var webView: WebView
    private lateinit var progressBarLayout: FrameLayout

    companion object {
        const val VRAPP_PAYMENT_URL = "VRAPP_PAYMENT_URL"
        const val USERNAME = "USERNAME"
    }

    private fun getVrappPaymentToken(username: String) {
        if (ZangiNetworkService.isOnline()) {
            object : Thread("get balance thread") {
                override fun run() {
                    super.run()
                    Log.i(TAG, "Balance request!!!!!!!!!!")
                    // A failed request gives null, and the page still loads with the token written
                    // as the text "null".
                    val serviceResult = try {
                        ZangiHTTPServices.getInstance().getVrappPaymentToken(username, true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error" + e.message)
                        null
                    }

                    var lang = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE,
                        "default"
                    )
                    // "default" means no language code is stored, so the device language is used
                    // instead.
                    if (lang == "default") {
                        lang = DeviceManager.getDeviceLanguage
                    }
                    // The base falls back to the string resource when no VRAPP_PAYMENT_URL is
                    // stored. For example, username alice, lang en and token abc append
                    // "?username=alice&lang=en&token=abc"; the values are not URL-encoded.
                    url = ZangiConfigurationService.getString(VRAPP_PAYMENT_URL, getString(com.zalrebex.project.R.string.vrapp_payment_url)) + "?username=$username&lang=$lang&token=${serviceResult?.body as String?}"

                    // The WebView and the overlay are changed on the UI thread, so this work is
                    // posted back from the worker thread.
                    runOnUiThread {
                        webView.loadUrl(url)
                        progressBarLayout.visibility = View.GONE
                    }
                }
            }.start()
        }
    }

    override fun onBackPressed() {
        // Back pops the fragment back stack first; the activity's default back handling runs only
        // when the stack is empty.
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_vrapp_payment)
        progressBarLayout = findViewById(IdRes.vrapp_payment_progress_bar_layout)
        webView = findViewById(IdRes.vrapp_payment_web_view)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // A missing USERNAME extra becomes an empty username, which is still sent in the request.
        getVrappPaymentToken(intent.getStringExtra(USERNAME) ?: "")
    }
}
