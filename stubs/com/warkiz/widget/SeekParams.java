// Stands in for com.warkiz.widget.SeekParams of the com.github.warkiz IndicatorSeekBar library
// (not served): the two fields the project reads in onSeeking.
package com.warkiz.widget;

/**
 * Lacks the library's float progress, thumb and tick fields.
 */
public class SeekParams {
    public final int progress;
    public final boolean fromUser;

    SeekParams(int progress, boolean fromUser) {
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
