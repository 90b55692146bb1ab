// Stands in for com.warkiz.widget.IndicatorSeekBar of the com.github.warkiz IndicatorSeekBar
// library, which is not served: an android.widget.SeekBar in a FrameLayout, with only what this
// project calls. Java, like the library, so that listeners written with SeekParams / SeekParams?
// (IndicatorSeekBar / IndicatorSeekBar?) all override the same platform-typed methods.
// XML: android:max and android:progress (defaults 100 and 0).
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class IndicatorSeekBar extends FrameLayout {
    private final SeekBar seekBar;
    private float max;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // ids in ascending order, as obtainStyledAttributes wants them
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.progress});
        setMax(a.getInt(0, 100));
        setProgress(a.getInt(1, 0));
        a.recycle();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (listener != null) listener.onSeeking(new SeekParams(progress, fromUser));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public float getMax() {
        return max;
    }

    /** The bar steps in whole units from 0 to max (rounded). */
    public void setMax(float max) {
        this.max = max;
        // A fractional max is rounded, so 2.5 gives a bar of 3 whole steps while getMax still
        // returns 2.5; the library's bar keeps fractional values.
        seekBar.setMax(Math.round(max));
    }

    public int getProgress() {
        // Whole units only; the library also offers a float progress.
        return seekBar.getProgress();
    }

    /** Rounded to a whole unit; the SeekBar keeps it within 0..max. */
    public void setProgress(float progress) {
        seekBar.setProgress(Math.round(progress));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }
}
