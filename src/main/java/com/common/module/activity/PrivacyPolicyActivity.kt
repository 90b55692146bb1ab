/*
 * Loads the page from the "url" extra into a WebView under a toolbar titled with the privacy
 * policy string. The end icon closes the screen. When the extra is absent, nothing is loaded and
 * the WebView stays blank.
 */
package com.common.module.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalsavan.screenrecording.R

/**
 * Shows the page named by the "url" extra. MainActivity opens it only when online.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comman_activity_webview_all)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.privacy_policy)
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener { finish() }
        intent.getStringExtra("url")?.let { findViewById<WebView>(R.id.wvAll).loadUrl(it) }
    }
}
