// Stand-in for CameraX (androidx.camera:camera-core), which no registry serves: only the use cases,
// builders and members QrScanActivity and QrAnalyzerAdapter call.
package androidx.camera.core

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** What a camera provider binds to a lifecycle. */
abstract class UseCase

/** Shows the camera's picture on a surface provider (a PreviewView). */
class Preview private constructor() : UseCase() {
    /** Receives the pictures the camera takes. */
    fun interface SurfaceProvider {
        fun onFrame(picture: Bitmap)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

/** Still pictures; bound but never used by the app. */
class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun build() = ImageCapture()
    }
}

/** Hands camera frames to an analyzer on its executor, one at a time: a frame is dropped while the last is open. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Delivers a frame of luminance bytes; false once the executor no longer takes work. */
    internal fun deliver(luminance: ByteArray, width: Int, height: Int): Boolean {
        val analyzer = analyzer ?: return true
        if (!frameOpen.compareAndSet(false, true)) return true
        val frame = object : ImageProxy {
            override val width = width
            override val height = height
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()
                override val rowStride = width
            })
            override fun close() = frameOpen.set(false)
        }
        return try {
            executor!!.execute { analyzer.analyze(frame) }
            true
        } catch (e: RejectedExecutionException) {
            false
        }
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

/** A camera frame; the stand-in's frames have one plane, the luminance (Y) plane. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
