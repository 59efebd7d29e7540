/*
 * Fixtures shared by the tests. The extension properties read MainActivity's two buttons and
 * status text. Phone builds the test device through Robolectric shadows (CameraManager cameras,
 * the ARCore package, sensors, the camera permission) and plays Android's part in launching, GL
 * callbacks, sensor events and passing time. The tests shown set up the device before launch, so
 * the app sees it from the start.
 */
package sh.bbd.openpalm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.util.Range
import android.util.Size
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

/**
 * The !! makes a missing view fail the test at once.
 */
val Activity.startStop: Button get() = findViewById(R.id.btn_start_stop)!!
val Activity.camButton: Button get() = findViewById(R.id.btn_cam)!!
val Activity.status: String get() = findViewById<TextView>(R.id.status_text)!!.text.toString()

/** The phone of the tests, described through Robolectric's shadows, and what a user and Android do on it. */
object Phone {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    // A getter, so each use reads the shadow of the current application's SensorManager.
    private val sensors get() = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    // Registers one camera with CameraManager. A null size leaves out both the pixel array size
    // and the fps ranges, and the stub Session needs both to offer the camera. Intrinsics and
    // distortion are set only when given.
    fun camera(id: String, facing: Int, size: Size?, intrinsics: FloatArray? = null, distortion: FloatArray? = null) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        if (size != null) {
            shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, size)
            // (30,30) is listed last, and that last range is the one the stub Session puts in its
            // config.
            shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        }
        intrinsics?.let { shadowOf(chars).set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, it) }
        distortion?.let { shadowOf(chars).set(CameraCharacteristics.LENS_DISTORTION, it) }
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, chars)
    }

    // Registering the package name is all that the stub's installed check looks for.
    fun installArcore() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })

    /** ARCore, two back cameras, the larger with distortion coefficients, a front one, an accelerometer and a gyroscope. */
    fun standard() {
        installArcore()
        // The intrinsics are fx, fy, cx, cy, skew. Camera 0's principal point (2016, 1512) is the
        // centre of 4032x3024. Camera 2 gets no distortion.
        camera("0", CameraCharacteristics.LENS_FACING_BACK, Size(4032, 3024),
            floatArrayOf(3000f, 3001f, 2016f, 1512f, 0f), floatArrayOf(0.1f, -0.2f, 0f, 0f, 0f))
        camera("2", CameraCharacteristics.LENS_FACING_BACK, Size(1920, 1080), floatArrayOf(1400f, 1400f, 960f, 540f, 0f))
        // Front-facing, so it stays out of every back-facing list.
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, Size(640, 480))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
    }

    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun sessions() = File(app.getExternalFilesDir(null), "sessions")

    /** Does the part of Android's GL thread: creates the surface once, then draws [count] frames. */
    fun drawFrames(activity: MainActivity, count: Int) {
        val glView = activity.findViewById<GLSurfaceView>(R.id.gl_view)!!
        // Read by reflection from GLSurfaceView's private mRenderer field, as the view offers no
        // getter for it.
        val renderer = ReflectionHelpers.getField<GLSurfaceView.Renderer>(glView, "mRenderer")
        // Runs on every call, so each call makes a new camera texture before drawing.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 1080, 1920)
        repeat(count) { renderer.onDrawFrame(null) }
    }

    // Every event carries timestamp 42, which RecordingTest checks as t_ns.
    fun sensorEvent(type: Int, vararg values: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(42L).build())

    // Lets tests check that Stop or pause unregistered every listener.
    fun sensorListeners() = sensors.listeners

    /** Lets the status line refresh once, as 300 ms pass. */
    fun waitForStatus() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}
