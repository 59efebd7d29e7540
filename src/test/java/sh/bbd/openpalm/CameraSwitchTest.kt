/*
 * Robolectric tests of the camera picker and the status line. Most tests build the standard phone
 * from Phone, grant or answer the camera permission, and launch MainActivity. They then drive it
 * through GL frames, 300 ms status ticks and Cam clicks. Results are read from the status text,
 * the latest toast or the session's meta.json.
 */
package sh.bbd.openpalm

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import java.time.Duration
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraSwitchTest {

    /**
     * Returns the text of the latest toast, or null while no toast has been shown; after a switch
     * it names the camera now in use.
     */
    private fun MainActivity.cam(): String? {
        camButton.performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Hands a camera permission result back under request code 7001; an empty results array is how
     * Android reports a cancelled request.
     */
    private fun MainActivity.answer(vararg results: Int) =
        onRequestPermissionsResult(7001, arrayOf(Manifest.permission.CAMERA), results)

    @Test
    fun grantingCameraCreatesAndResumesTheCapture() {
        Phone.standard()
        val activity = Phone.launch()
        activity.answer(PackageManager.PERMISSION_DENIED)
        activity.answer()
        // After a denial and then a cancelled answer, Cam must show no toast at all.
        assertEquals(null, activity.cam())

        activity.answer(PackageManager.PERMISSION_GRANTED)
        Phone.drawFrames(activity, 1)
        Phone.waitForStatus()
        assertEquals("Ready — initializing\ncam 0 4032x3024 [1/2]", activity.status)
    }

    @Test
    fun statusLineFollowsTrackingAndCamera() {
        Phone.standard()
        Phone.grantCamera()
        val activity = Phone.launch()
        // With no frame drawn the line reads stopped. The stub Session's first frame after resume
        // is PAUSED, shown as initializing, and later frames are TRACKING.
        for (tracking in listOf("stopped", "initializing", "tracking")) {
            Phone.waitForStatus()
            assertEquals("Ready — $tracking\ncam 0 4032x3024 [1/2]", activity.status)
            Phone.drawFrames(activity, 1)
        }
    }

    @Test
    fun statusLineShowsNoCameraWhenArcoreOffersNone() {
        // A back camera without a pixel array size: ARCore is there but offers no config.
        Phone.installArcore()
        Phone.camera("0", CameraCharacteristics.LENS_FACING_BACK, null)
        Phone.grantCamera()
        val activity = Phone.launch()
        Phone.waitForStatus()

        assertEquals("Ready — stopped\ncam: -", activity.status)
    }

    @Test
    fun statusLineStopsRefreshingWhenTheScreenIsDestroyed() {
        Phone.standard()
        Phone.grantCamera()
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        Phone.waitForStatus()

        // Duration.ZERO means nothing is left on the main looper, so after destroy the 300 ms
        // refresh no longer reposts itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun camButtonCyclesBackCamerasWhileNotRecording() {
        Phone.standard()
        Phone.grantCamera()
        val activity = Phone.launch()
        // Cam starts on back camera 0 and wraps: 0, then 2, then 0 again. The front camera 1 is
        // never counted, hence the /2.
        assertEquals("cam 2 1920x1080 [2/2]", activity.cam())
        assertEquals("cam 0 4032x3024 [1/2]", activity.cam())
        assertEquals("cam 2 1920x1080 [2/2]", activity.cam())

        activity.startStop.performClick()
        assertEquals("Stop recording first", activity.cam())

        // meta.json names camera 2, the last one picked before Start.
        val meta = JSONObject(File(Phone.sessions().listFiles()!!.single(), "meta.json").readText())
        assertEquals("2", meta.getString("camera_id"))
        assertEquals(1080, meta.getInt("image_h"))
        // This camera reports no LENS_DISTORTION.
        val calibration = meta.getJSONObject("camera_calibration")
        assertEquals(0, calibration.getJSONArray("distortion_coeffs").length())
        assertEquals("missing", calibration.getString("distortion_coeffs_source"))
    }
}
