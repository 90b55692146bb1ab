/*
 * Hands back the text the user confirmed in an edit dialog.
 */
package app.listeners

interface EditTextConfirmListener {
    fun onTextConfirmed(text: String)
}
