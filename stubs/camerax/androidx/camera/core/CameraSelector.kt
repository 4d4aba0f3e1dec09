// Stand-in for CameraX (androidx.camera:camera-core), which no registry serves: only what QrScanActivity calls.
package androidx.camera.core

/** Chooses the camera a provider binds; the stand-in has one camera, the back one. */
class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
