/*
 * Context extension functions that build two custom dialogs with transparent backgrounds, each
 * sized to about nine tenths of SCREEN_WIDTH. One offers an ad-free purchase and the other asks
 * for a rating. The rating dialog chains five copies of one zoom animation through their
 * listeners, so the five ivRate images appear one after another, each started when the previous
 * animation ends. The caller's listener runs only from the Buy or Rate Now button.
 */
package com.module.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.common.module.utils.SCREEN_WIDTH
import com.module.R

/**
 * Stops the finished image's animation, shows the next image and starts its animation; that
 * animation's own listener then moves the chain one step further.
 */
private fun setAnimationData(fromView: ImageView, toView: ImageView, animation: Animation) {
    fromView.clearAnimation()
    toView.visibility = View.VISIBLE
    toView.clearAnimation()
    toView.startAnimation(animation)
}
/**
 * Cancel and Buy both close the dialog, and Buy first runs the listener with the clicked view;
 * back press also closes it, but a touch outside does not.
 */
fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dvg_dialog_buy_adfree)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(false)

    var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    if (dialog.window != null) {
        params.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The final width is SCREEN_WIDTH less a tenth, e.g. 720 - 72 = 648 px, replacing the
        // MATCH_PARENT assignment above.
        params.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = params
    }

    val tvCancel: AppCompatTextView = dialog.findViewById(R.id.tvCancel)
    val tvBuy: AppCompatTextView = dialog.findViewById(R.id.tvBuy)
    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Back press closes it and outside touches do not; Later only dismisses, while Rate Now dismisses
 * and then calls the listener.
 */
fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    var dialog = Dialog(this)
    dialog.setContentView(R.layout.jsk_dialog_for_rate_us)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(false)
    val window: Window? = dialog.window
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = params
    }

    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    val tvRateNow = dialog.findViewById<TextView>(R.id.tvRateNow)

    val ivRate1 = dialog.findViewById<ImageView>(R.id.ivRate1)
    val ivRate2 = dialog.findViewById<ImageView>(R.id.ivRate2)
    val ivRate3 = dialog.findViewById<ImageView>(R.id.ivRate3)
    val ivRate4 = dialog.findViewById<ImageView>(R.id.ivRate4)
    val ivRate5 = dialog.findViewById<ImageView>(R.id.ivRate5)
    // Five separate Animation objects are needed because each one carries its own listener that
    // picks the next image; with one shared object, a later setAnimationListener would replace the
    // earlier one and only the last link would remain.
    val mAnimationHand1 = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val mAnimationHand2 = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val mAnimationHand3 = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val mAnimationHand4 = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val mAnimationHand5 = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)

    // Only the first image is made visible here; setAnimationData makes each of the others visible
    // when the chain reaches it.
    ivRate1.visibility = View.VISIBLE
    ivRate1.clearAnimation()
    ivRate1.startAnimation(mAnimationHand1)

    // Attaching the listener after startAnimation still works, because the animation runs only
    // once the view is drawn, after this function returns.
    mAnimationHand1.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate1, ivRate2, mAnimationHand2)
        }
    })

    mAnimationHand2.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate2, ivRate3, mAnimationHand3)
        }
    })

    mAnimationHand3.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate3, ivRate4, mAnimationHand4)
        }
    })

    mAnimationHand4.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate4, ivRate5, mAnimationHand5)
        }
    })

    // The fifth animation ends the chain, so its end callback does nothing and the last image
    // keeps its state.
    mAnimationHand5.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {}
    })
    tvLater.setOnClickListener {
        dialog.dismiss()
    }
    tvRateNow.setOnClickListener {
        dialog.dismiss()
        rateNowClickListener.onClick(it)
    }

    dialog.show()
}
