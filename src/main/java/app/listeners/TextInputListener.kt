/*
 * Passes on entered text together with the Dialog and EditText it came from.
 */
package app.listeners

import android.app.Dialog
import android.widget.EditText

interface TextInputListener {
    fun onTextInput(text: String, dialog: Dialog, editText: EditText)
}
