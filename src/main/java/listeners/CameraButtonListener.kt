/*
 * Carries no value; implementers read the updated camera setting on their own.
 */
package listeners

/** Told when the overlay's camera toggle changes the "cameraView" setting. */
interface CameraButtonListener {
    fun onCameraButtonChanged()
}
