/*
 * Displays the license credits screen. It sets the toolbar title and a back icon, insets the
 * WebView by 20 pixels on each side, colours the status bar, and then loads the bundled HTML from
 * the assets license folder. Every asset in that folder whose name ends in .html is loaded in turn
 * into the same WebView, so a later load takes the place of an earlier one.
 */
package com.jalsavan.screenrecording.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.billing.BillingBaseActivity
import com.jalsavan.screenrecording.R
import app.interfaces.CompletionCallback
import java.io.IOException

class LicenseDetailActivity : BillingBaseActivity() {
    override fun getCompletionCallback(): CompletionCallback? = null

    private var assetDir: String = "license"
    private var pathSeparator: String = "/"

    private fun init() {

        setUpToolbar()

        // setMargins takes pixels, so the 20-unit side insets are not scaled by screen density.
        val xparams = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        xparams.setMargins(20, 0, 20, 0)
        (findViewById<WebView>(R.id.wvAll))?.layoutParams = xparams
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        loadUrl()
    }

    private fun loadUrl() {

        val webView: WebView? = findViewById(R.id.wvAll)
        if (webView != null) {
            val settings: WebSettings = webView.settings

            // Zoom controls, wide viewport and overview mode let a wide license page be shrunk to
            // fit and then zoomed by the user.
            webView.clearCache(true)
            settings.setBuiltInZoomControls(true)
            webView.setInitialScale(2)
            settings.setLoadWithOverviewMode(true)
            settings.setUseWideViewPort(true)

            try {
                val fileList: Array<String>? = assets.list("license")!!
                if (fileList != null) {
                    for (fileName in fileList) {
                        if (!TextUtils.isEmpty(fileName)) {
                            if (fileName.endsWith(".html")) {
                                val url: String = "file:///android_asset/license/" + fileName
                                webView.loadUrl(url)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        val tvToolbarTitle = findViewById<AppCompatTextView>(R.id.tvToolbarTitle)
        tvToolbarTitle?.text = getString(R.string.license_credits)

        val imageView = findViewById<AppCompatImageView>(R.id.ivEnd)
        imageView?.visibility = View.VISIBLE
        // The end icon acts as the toolbar's back button.
        imageView?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun getLayoutId(): Int? = R.layout.comman_activity_webview_all

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
