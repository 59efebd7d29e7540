package sh.bbd.openpalm

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.Session
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Runs the ARCore Session on the GL thread and hands each Frame to onFrame. It draws nothing: the
 * camera texture it makes is only what Session.update() needs to run.
 */
class ArRenderer(private val onFrame: (Frame) -> Unit) : GLSurfaceView.Renderer {

    companion object {
        private const val TAG = "ArRenderer"
    }

    /** Set from the main thread and read on the GL thread. */
    @Volatile private var session: Session? = null
    private var cameraTexture = 0

    fun setArSession(s: Session) {
        session = s
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        cameraTexture = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val s = session ?: return
        // A failing frame is logged and skipped: throwing here would end the GL thread.
        try {
            s.setCameraTextureName(cameraTexture)
            onFrame(s.update())
        } catch (t: Throwable) {
            Log.w(TAG, "Frame update failed", t)
        }
    }
}
