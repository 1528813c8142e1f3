package com.zalrebex.project

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.screens.BaseScreen

/** The web top-up page (billing) in a web view, signed in with the user's credentials header. */
class WebViewFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        val username = ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null) ?: ""
        val password = ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null) ?: ""
        val credentials = com.zalrebex.project.utils.Base64.encode("$username:$password".toByteArray(Charsets.UTF_8))
        webView.loadUrl(ProjectWrapperHolder.getUrlByType(UrlConfigType.WEB_TOPUP.ordinal), mapOf("credentials" to credentials))
        return webView
    }
}
