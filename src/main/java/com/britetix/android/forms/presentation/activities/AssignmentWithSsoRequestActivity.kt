/*
 * Shows a web page in a WebView, loading the URL from the launch Intent with an app identity
 * header, and watches navigation for one callback URL. When the page navigates to the
 * check_assignment URL, the client intercepts it, sets the application state to ASSIGNMENT_PENDING
 * and opens AssignmentPendingActivity. A new Intent delivered to this instance, or the toolbar Up
 * button, finishes it.
 */
package com.britetix.android.forms.presentation.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.webkit.WebViewClientCompat

import com.britetix.android.forms.ApplicationState
import com.britetix.android.forms.FormsApplication
import com.britetix.android.forms.R

import java.util.Collections

/**
 *
 * Required Intent data:
 * - [AssignmentWithSsoRequestActivity.EXTRA_URL]:String - The URL
 */
class AssignmentWithSsoRequestActivity : BaseCompatActivity(R.layout.activity_assignment_request_sso) {

    /**
     * Only the check_assignment callback is intercepted; every other URL returns false, so the
     * WebView loads it itself.
     */
    internal inner class SsoWebViewClient : WebViewClientCompat() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // This is a prefix match, so a query string after the path still triggers the check,
            // and returning true keeps the WebView from trying to load the custom-scheme URL.
            if (url.startsWith("com.devicemagic.forms.androidx://auth/check_assignment")) {
                checkAssignment()
                return true
            }
            return false
        }

        /**
         * On API 21 and above this overload is called, and it forwards the request URL as a string
         * so that both overloads share one check.
         */
        @TargetApi(21)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return shouldOverrideUrlLoading(view, request.url.toString())
        }
    }

    /**
     * Records the pending state before opening the pending screen, and does not finish this
     * activity.
     */
    internal fun checkAssignment() {
        FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING)
        startActivity(Intent(this, AssignmentPendingActivity::class.java))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("SSO", intent.toString())

        val toolbar: Toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        setToolbarBackButtonColorResource(R.color.colorPrimary, this)

        val url = intent.getStringExtra(EXTRA_URL)
        title = url

        val webView: WebView = findViewById<View>(R.id.webView) as WebView
        webView.webViewClient = SsoWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {

        }
        // JavaScript and multiple-window support are turned on for the page, which is why the
        // JavaScript lint warning is suppressed on onCreate.
        webView.settings!!.javaScriptEnabled = true
        webView.settings!!.setSupportMultipleWindows(true)

        // Add in a toolbar Up arrow back button
        val actionBar: ActionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // The identity token is sent as a header on this initial load request only, and not on the
        // navigations the page makes later.
        val identityHeader = "X-DeviceMagic-MobileForms-AppIdentityToken" to FormsApplication.identityToken()
        webView.loadUrl(url, Collections.singletonMap(identityHeader.first, identityHeader.second))
    }

    /**
     * A new Intent that reaches this instance closes it instead of reloading the page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    companion object {
        /**
         * A string constant to represent the url.
         */
        const val EXTRA_URL = ""
    }
}
