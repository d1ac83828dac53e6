/*
 * Stand-in for CameraX's PreviewView (not served here): shows the stand-in camera's plain grey
 * picture while a preview is bound.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val provider = Preview.SurfaceProvider { post { setBackgroundColor(Color.GRAY) } }

    val surfaceProvider: Preview.SurfaceProvider get() = provider
}
