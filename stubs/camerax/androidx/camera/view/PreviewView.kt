// Stand-in for CameraX (androidx.camera:camera-view), which no registry serves: a view that shows
// the stand-in camera's picture.
package androidx.camera.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** Shows what a bound Preview's camera sees. */
class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val surfaceProvider = Preview.SurfaceProvider { picture ->
        post { background = BitmapDrawable(resources, picture) }
    }
}
