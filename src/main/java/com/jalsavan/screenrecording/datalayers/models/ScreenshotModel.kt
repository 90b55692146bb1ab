/*
 * Holds a screenshot file path together with a mutable selection flag.
 */
package com.jalsavan.screenrecording.datalayers.models

data class ScreenshotModel(var screenshotPath: String, var isSelected: Boolean)
