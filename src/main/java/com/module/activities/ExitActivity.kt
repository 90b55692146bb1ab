/*
 * Asks the user to confirm leaving the app. The yes text closes this activity and every activity
 * below it in the same task. The no text closes only this one, which brings back the screen
 * underneath.
 */
package com.module.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.jalsavan.screenrecording.R

/**
 * Opened by back on MainActivity: asks whether to leave. Leaving closes every screen of the app;
 * staying returns to the screen below.
 */
class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        findViewById<AppCompatTextView>(R.id.tvExitYes).setOnClickListener { finishAffinity() }
        findViewById<AppCompatTextView>(R.id.tvExitNo).setOnClickListener { finish() }
    }
}
