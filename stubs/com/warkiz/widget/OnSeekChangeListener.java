// Stands in for com.warkiz.widget.OnSeekChangeListener of the com.github.warkiz IndicatorSeekBar
// library (not served): the three callbacks the project implements.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
