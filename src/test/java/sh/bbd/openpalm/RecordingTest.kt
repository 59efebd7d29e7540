/*
 * Robolectric tests of a recording. recording() sets up the standard phone, grants the camera,
 * launches and presses Start, then finds the new session folder. The tests draw GL frames, send
 * sensor events, and press Stop or pause the activity. They then read meta.json, pose.jsonl and
 * imu.jsonl (one JSON object per line) to check what was written and that writing ends. The last
 * two tests cover Start refused without permission or without ARCore.
 */
package sh.bbd.openpalm

import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.util.Size
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    /**
     * single() fails the test unless Start made exactly one folder.
     */
    private fun recording(): Pair<MainActivity, File> {
        Phone.standard()
        Phone.grantCamera()
        val activity = Phone.launch()
        activity.startStop.performClick()
        return activity to Phone.sessions().listFiles()!!.single()
    }

    /**
     * Parses each line as its own JSONObject; a line that is not JSON throws.
     */
    private fun lines(file: File) = file.readLines().map { JSONObject(it) }

    @Test
    fun startMakesTheSessionFolder() {
        val (activity, dir) = recording()

        assertEquals("Stop", activity.startStop.text.toString())
        assertEquals("REC ${dir.name}", activity.status)
        // video.mp4 is there already, as the stub Session creates it, empty, at startRecording.
        assertEquals(setOf("video.mp4", "meta.json", "pose.jsonl", "imu.jsonl"), dir.list()!!.toSet())
    }

    @Test
    fun metaDescribesDeviceCameraArcoreAndImu() {
        val (_, dir) = recording()
        val meta = JSONObject(File(dir, "meta.json").readText())

        assertEquals(Build.MODEL, meta.getString("device_model"))
        assertEquals(Build.VERSION.SDK_INT, meta.getInt("android_sdk"))
        // With no Cam click, the first back camera, id 0 at 4032x3024, is recorded.
        assertEquals("0", meta.getString("camera_id"))
        assertEquals(4032, meta.getInt("image_w"))
        assertEquals(3024, meta.getInt("image_h"))
        val config = meta.getJSONObject("camera_config")
        assertEquals(4032, config.getJSONObject("texture_size").getInt("w"))
        // 30 is the lower bound of (30,30), the last fps range the phone lists.
        assertEquals(30, config.getJSONObject("fps_range").getInt("lower"))
        val camera2 = meta.getJSONObject("camera2")
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, camera2.getInt("lens_facing"))
        assertEquals(3024, camera2.getJSONObject("pixel_array_size").getInt("h"))
        val calibration = meta.getJSONObject("camera_calibration")
        // Both calibration objects are compared as JSON text, so they must match field for field.
        assertEquals(camera2.getJSONObject("camera_calibration").toString(), calibration.toString())
        assertEquals(listOf(3000.0, 3001.0, 2016.0, 1512.0, 0.0),
            listOf("fx", "fy", "cx", "cy", "skew").map { calibration.getDouble(it) })
        val matrix = calibration.getJSONArray("camera_matrix")
        assertEquals(listOf(3000.0, 0.0, 2016.0, 0.0, 3001.0, 1512.0, 0.0, 0.0, 1.0),
            (0 until 9).map { matrix.getJSONArray(it / 3).getDouble(it % 3) })
        assertEquals(5, calibration.getJSONArray("distortion_coeffs").length())
        assertEquals(-0.2, calibration.getJSONArray("distortion_coeffs").getDouble(1), 1e-6)
        assertEquals("CameraCharacteristics.LENS_DISTORTION", calibration.getString("distortion_coeffs_source"))
        // The stub Session reports no depth mode as supported.
        assertFalse(meta.getJSONObject("arcore").getBoolean("depth_supported"))
        val sensors = meta.getJSONObject("imu").getJSONArray("sensors")
        assertEquals(listOf("accelerometer" to true, "gyroscope" to true),
            (0 until sensors.length()).map { sensors.getJSONObject(it).let { s -> s.getString("kind") to s.getBoolean("available") } })
    }

    @Test
    fun poseHasOneLinePerFrameWhileRecording() {
        val (activity, dir) = recording()
        // Two frames while recording and one after Stop, so only the first two may appear.
        Phone.drawFrames(activity, 2)
        activity.startStop.performClick()
        Phone.drawFrames(activity, 1)

        val poses = lines(File(dir, "pose.jsonl"))
        assertEquals(2, poses.size)
        val pose = poses[0]
        // The keys are compared in order, so the order in which fields are written is part of the
        // expected output.
        assertEquals(listOf("t_ns", "tx", "ty", "tz", "qx", "qy", "qz", "qw", "fx", "fy", "cx", "cy", "w", "h", "tracking"),
            pose.keys().asSequence().toList())
        // The stub's pose is the origin with identity rotation, so qw is exactly 1.
        assertEquals(1.0, pose.getDouble("qw"), 0.0)
        // fx and fy come from camera 0's calibration; cx and cy are the image centre the stub
        // Session computes, which here equals the calibration.
        assertEquals(listOf(3000.0, 3001.0, 2016.0, 1512.0), listOf("fx", "fy", "cx", "cy").map { pose.getDouble(it) })
        assertEquals(4032 to 3024, pose.getInt("w") to pose.getInt("h"))
        // The first frame after resume is PAUSED in the stub, so it logs false, and the second
        // logs true.
        assertEquals(listOf(false, true), poses.map { it.getBoolean("tracking") })
    }

    @Test
    fun imuLogsAccelerometerAndGyroscopeUntilStop() {
        val (activity, dir) = recording()
        Phone.sensorEvent(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.8f, 0.2f)
        Phone.sensorEvent(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.03f)
        Phone.sensorEvent(Sensor.TYPE_LIGHT, 300f, 0f, 0f)
        activity.startStop.performClick()
        Phone.sensorEvent(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f)

        val imu = lines(File(dir, "imu.jsonl"))
        // Only the accelerometer (a) and gyroscope (g) events sent before Stop are kept; the light
        // event and the event after Stop are not.
        assertEquals(listOf("a", "g"), imu.map { it.getString("k") })
        assertEquals(42L, imu[0].getLong("t_ns"))
        assertEquals(9.8, imu[0].getDouble("y"), 1e-6)
        assertEquals(0.03, imu[1].getDouble("z"), 1e-6)
    }

    @Test
    fun stopSavesWholeFiles() {
        val (activity, dir) = recording()
        Phone.drawFrames(activity, 1)
        Phone.sensorEvent(Sensor.TYPE_GYROSCOPE, 0f, 0f, 1f)
        activity.startStop.performClick()

        assertEquals("Start", activity.startStop.text.toString())
        assertEquals("Saved → ${dir.absolutePath}", activity.status)
        for (name in listOf("meta.json", "pose.jsonl", "imu.jsonl")) {
            // Each file must be non-empty and end in a newline, so its last line was written
            // whole.
            assertTrue(name, File(dir, name).readText().let { it.isNotEmpty() && it.endsWith("\n") })
        }
        assertTrue(Phone.sensorListeners().isEmpty())
    }

    @Test
    fun leavingTheAppEndsTheRecording() {
        Phone.standard()
        Phone.grantCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().startStop.performClick()
        // Pausing alone, with no Stop click, must end the recording and free the sensors.
        controller.pause()

        assertEquals("Start", controller.get().startStop.text.toString())
        assertTrue(Phone.sensorListeners().isEmpty())
    }

    @Test
    fun startBeforeThePermissionToastsCameraNotReady() {
        Phone.standard()
        // The camera permission is never granted here.
        Phone.launch().startStop.performClick()

        assertEquals("Camera not ready", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startWithoutArcoreToastsAndStaysIdle() {
        Phone.grantCamera()
        // First a phone that ARCore doesn't support, then one with a back camera but no ARCore installed.
        for (facing in listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK)) {
            // Ids are the LENS_FACING values as text, "0" front and "1" back, so the second pass
            // sees both cameras. ARCore is never installed, so the stub Session cannot be made in
            // either pass.
            Phone.camera("$facing", facing, Size(640, 480))
            val activity = Phone.launch()
            activity.startStop.performClick()

            assertEquals("Start failed: AR session not ready — is the device ARCore-certified?", ShadowToast.getTextOfLatestToast())
            assertEquals("Start", activity.startStop.text.toString())
        }
    }
}
