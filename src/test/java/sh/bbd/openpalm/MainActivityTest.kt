/*
 * A single Robolectric test that starts the manifest's launcher activity without the camera
 * permission. It checks the idle screen (status Idle, buttons Start and Cam) and that only the
 * camera permission was requested.
 */
package sh.bbd.openpalm

import android.Manifest
import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app as Android's launcher does: the manifest's launcher activity, under its theme. */
    @Test
    fun launchWithoutPermissionShowsIdleAndAsksForCamera() {
        val app = RuntimeEnvironment.getApplication()
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()

        assertEquals("Idle", activity.status)
        assertEquals("Start", activity.startStop.text.toString())
        assertEquals("Cam", activity.camButton.text.toString())
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
