// Stand-in for CameraX (androidx.camera:camera-lifecycle), which no registry serves: only what
// QrScanActivity calls. Its camera "sees" the image file named by the system property
// seldeza.camera.image (read with ImageIO) and takes no pictures when it is unset.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** Binds use cases to a lifecycle: while it is started, analyzers get a frame every 100 ms. */
class ProcessCameraProvider private constructor() {
    @Volatile
    private var binding = 0

    fun unbindAll() {
        binding++
    }

    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val image = System.getProperty(IMAGE_PROPERTY)?.let { ImageIO.read(File(it)) } ?: return
        val width = image.width
        val height = image.height
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        val picture = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onFrame(picture) }
        val luminance = ByteArray(pixels.size) { i ->
            val c = pixels[i]
            ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
        }
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        val bound = binding
        thread(isDaemon = true, name = "camera") {
            while (bound == binding && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    !analyses.all { it.deliver(luminance, width, height) }
                ) break
                Thread.sleep(100)
            }
        }
    }

    /** A camera provider that is ready at once; listeners run on their executor. */
    class Future(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = provider
    }

    companion object {
        const val IMAGE_PROPERTY = "seldeza.camera.image"
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context) = Future(instance)
    }
}
