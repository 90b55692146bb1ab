/*
 * Callback contract that reports whether an ad finished loading.
 */
package com.jalsavan.screenrecording.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
