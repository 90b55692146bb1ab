/*
 * Shows a promotional screen built from stored ad data. The JSON text from FileUtils.readAdData is
 * parsed with Gson, and its changeStatus section supplies the logo, description and button labels.
 * Clicking tvNavigate opens changeStatus.playStoreUrl in an external viewer, while tvSkip opens
 * MainActivity and closes this screen. The parsed response is kept in a field because the click
 * handler reads it again after init has run.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.billing.BillingBaseActivity
import app.dialog.FileUtils
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.jalsavan.screenrecording.R
import app.interfaces.CompletionCallback

class DemoActivity : BillingBaseActivity(), View.OnClickListener {
    /**
     * Assigned in init. onClick reads it, and click listeners are attached only at the end of
     * init, after this assignment.
     */
    private lateinit var adDataResponse: AdDataResponse
    override fun getCompletionCallback(): CompletionCallback? =
        null

    private fun init() {
        val response = FileUtils.readAdData(this)
        adDataResponse = Gson().fromJson(response, AdDataResponse::class.java)

        val data = adDataResponse.changeStatus
        try {
            // A missing logo view makes the !! throw, and the catch below absorbs it so the rest
            // of the screen still fills in.
            Glide.with(this).load(data?.appLogo)
                .into(findViewById<AppCompatImageView>(R.id.ivLogo)!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<AppCompatTextView>(R.id.tv2)?.text =
            data?.description

        // Button text may carry two labels separated by "##"
        val textParts = data?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }
            ?.toTypedArray()
        // For example "Update##Later" gives two parts, so the title reads Update and the skip
        // button reads Later. "Update##" leaves one part once trailing empties are dropped, so the
        // whole raw text goes to tvSkip.
        if (textParts?.size == 2) {
            findViewById<AppCompatTextView>(R.id.tvButtonTitle)?.text =
                textParts[0]
            findViewById<AppCompatTextView>(R.id.tvSkip)?.text =
                textParts[1]
        } else {
            findViewById<AppCompatTextView>(R.id.tvSkip)?.text =
                data?.buttonText
        }
        setUpClickListeners()
    }

    override fun getLayoutId(): Int? =
        R.layout.activity_demo

    /**
     * Back closes every activity in this task instead of just this one.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.tvNavigate) {
            openUrl(adDataResponse.changeStatus?.playStoreUrl)
        } else if (id == R.id.tvSkip) {
            navigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun openUrl(url: String?) {
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvNavigate).setOnClickListener(this)
    }
}
