/*
 * Holds a dialog list entry's text and its mutable selection flag.
 */
package com.jalsavan.screenrecording.datalayers.models

data class DialogListModel(var text: String, var isSelected: Boolean)
