/*
 * Immutable pairing of an Int image value with a text label.
 */
package com.jalsavan.screenrecording.datalayers.models

data class DropDownModel(val image: Int, val text: String)
