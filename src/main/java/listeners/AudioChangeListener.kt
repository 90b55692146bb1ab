/*
 * Takes no arguments, so implementers must read the new setting value themselves.
 */
package listeners

/** Told when the overlay's mic toggle changes the "isAudioEnable" setting. */
interface AudioChangeListener {
    fun onAudioChanged()
}
