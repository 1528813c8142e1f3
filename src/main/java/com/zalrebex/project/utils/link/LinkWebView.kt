/*
 * Shows a link in a Custom Tab and also in an embedded WebView, reading the address from the
 * shared companion url. onCreateView builds a vertical LinearLayout that holds a
 * SwipeRefreshLayout wrapped around a WebView, and hides the action bar. onViewCreated then styles
 * a CustomTabsIntent.Builder, launches the tab for a result, and sets up and loads the embedded
 * WebView. When the tab's request code comes back, the fragment goes back so the screen closes
 * along with the tab. The tab's copy menu item sends a broadcast, and CopyBroadcastReceiver turns
 * it into a clipboard entry.
 */
package com.zalrebex.project.utils.link

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.FragmentWithToolBar

import resources.ColorResources
import resources.DrawableResources
import resources.ResourceStrings

class LinkWebView : FragmentWithToolBar() {
    private var parentView: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var webView: WebView? = null
    /**
     * Request code used to launch the tab; onActivityResult matches it to learn that the tab was
     * closed.
     */
    private var mRequestCode = 100
    val TOOLBAR_SHARE_ITEM_ID = 1
    /**
     * Starts as the application context, and onCreateView replaces it with the fragment's context;
     * onViewCreated passes it to every builder step, so onCreateView must run first.
     */
    var mContext: Context = MainApplication.mainContext

    /**
     * Receives the broadcast from the tab's copy menu item; Custom Tabs send menu PendingIntents
     * with the current page URL as data, which is then copied as plain text.
     */
    class CopyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val link = intent.dataString

            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Link", link)
            clipboard.setPrimaryClip(clip)
            BaseScreen.showCustomToast(context, ResourceStrings.link_copied_text)
        }
    }

    private fun setToolbarColor(context: Context, d: CustomTabsIntent.Builder) {
        d.setToolbarColor(ContextCompat.getColor(context, ColorResources.app_main_color))
    }

    private fun setSecondaryToolbarColor(context: Context, d: CustomTabsIntent.Builder) {
        d.setSecondaryToolbarColor(ContextCompat.getColor(context, ColorResources.app_main_color))
    }

    /**
     * The builder takes a Bitmap rather than a resource id, so the drawable is decoded on each
     * call.
     */
    private fun setCloseButtonIcon(context: Context, d: CustomTabsIntent.Builder) {
        val closeButtonBitmap = BitmapFactory.decodeResource(context.resources, DrawableResources.ic_toolbar_back)
        d.setCloseButtonIcon(closeButtonBitmap)
    }

    private fun setShowTitle(d: CustomTabsIntent.Builder) {
        d.setShowTitle(true)
    }

    private fun setAnimations(context: Context, d: CustomTabsIntent.Builder) {
        d.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
        d.setExitAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun enableUrlBarHiding(d: CustomTabsIntent.Builder) {
        d.enableUrlBarHiding()
    }

    private fun addShareMenuItem(d: CustomTabsIntent.Builder) {
        d.addDefaultShareMenuItem()
    }

    /**
     * Builds a broadcast PendingIntent aimed at CopyBroadcastReceiver with request code 0, and
     * FLAG_UPDATE_CURRENT reuses a matching one. From Android 12 (S) a mutability flag is
     * required, and a mutable intent lets the browser fill in the URL as data.
     */
    private fun addCopyMenuItem(context: Context, d: CustomTabsIntent.Builder) {
        val extraCopyIntent = Intent(context, CopyBroadcastReceiver::class.java)
        var pendingIntent: PendingIntent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.i(TAG, "FLAG_IMMUTABLE 18")
            pendingIntent = PendingIntent.getBroadcast(context, 0, extraCopyIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, extraCopyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        d.addMenuItem("Copy Link", pendingIntent)
    }

    private fun setShareActionButton(context: Context, d: CustomTabsIntent.Builder, s: String?) {
    }

    /**
     * Nests the WebView in the SwipeRefreshLayout and adds the pair to parentView, so parentView
     * must already exist; if it is null, the views are built but never shown.
     */
    private fun createWebView(context: Context) {
        swipeRefreshLayout = SwipeRefreshLayout(context)
        swipeRefreshLayout?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        webView = WebView(context)
        webView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        swipeRefreshLayout?.addView(webView)

        parentView?.addView(swipeRefreshLayout)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for the tab's request code means the user left the tab, so the activity goes
        // back and this screen closes too; other codes are ignored here.
        if (requestCode == mRequestCode) {
            this.activity?.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setBackScrollEnabled(true)
        // Falls back to the application context when the fragment has no context.
        mContext = context ?: MainApplication.mainContext
        parentView = LinearLayout(mContext)
        parentView?.orientation = LinearLayout.VERTICAL
        parentView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        (activity as AppCompatActivity).supportActionBar!!.hide()

        // Must follow the parentView setup above.
        createWebView(mContext)

        // The whole layout is returned inside the base class's main view.
        this.getMainView().addView(parentView)
        return this.getMainView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each helper below adds one setting to this builder before build().
        val d = CustomTabsIntent.Builder()

        enableUrlBarHiding(d)
        setToolbarColor(mContext, d)
        setSecondaryToolbarColor(mContext, d)
        setCloseButtonIcon(mContext, d)
        setShowTitle(d)
        setAnimations(mContext, d)
        setShareActionButton(mContext, d, url)
        addShareMenuItem(d)
        addCopyMenuItem(mContext, d)

        try {
            val customTabsIntent = d.build()
            // The url travels as intent data, and startActivityForResult lets onActivityResult
            // react when the tab closes.
            customTabsIntent.intent.data = Uri.parse(url)
            startActivityForResult(customTabsIntent.intent, mRequestCode)
        } catch (e: Exception) {
            // the embedded WebView below still loads the url
        }

        // Pull-to-refresh reloads the page; onPageFinished below stops the spinner.
        swipeRefreshLayout?.setOnRefreshListener {
            webView?.reload()
        }

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.displayZoomControls = false
        // Compatibility mode lets an HTTPS page load some HTTP subresources.
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Third-party cookies are allowed for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                swipeRefreshLayout?.isRefreshing = false
            }
        }
        // Loads the same url whether or not the tab launched.
        webView?.loadUrl(url)
    }

    companion object {
        /**
         * url is shared state; callers set it before this fragment's view is created, because
         * onViewCreated reads it for both the tab and the WebView.
         */
        val TAG = LinkWebView::class.java.canonicalName
        var url: String = ""
        var message: ZangiMessage? = null
    }
}
