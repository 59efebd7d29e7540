/*
 * Screen that owns the capture session, starts and stops recordings from a button, switches
 * cameras, and shows a status line. The session exists only after camera permission is granted,
 * either at creation or in the permission result, and every path checks for null until then.
 * onResume resumes the session and then the GL view, and onPause ends any recording and then
 * pauses them in reverse order. A handler task reposts itself every 300 ms to refresh the idle
 * status until onDestroy removes it.
 */
package sh.bbd.openpalm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import sh.bbd.openpalm.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until camera permission is granted.
     */
    private var capture: CaptureSession? = null
    /**
     * Set only after start returns without throwing, and cleared on stop or pause.
     */
    private var recording = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnStartStop.setOnClickListener { toggleRecording() }
        binding.btnCam.setOnClickListener {
            // Without a session, the camera button does nothing.
            val c = capture ?: return@setOnClickListener
            if (!c.canCycleCamera) {
                Toast.makeText(this, "Stop recording first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            c.cycleCamera()
            Toast.makeText(this, c.cameraSummary(), Toast.LENGTH_SHORT).show()
        }

        binding.statusText.text = "Idle"

        if (hasCameraPermission()) {
            initCapture()
        } else {
            // The answer arrives in onRequestPermissionsResult and is matched by REQ_CAM.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAM)
        }

        // Refresh the idle status line every 300 ms
        mainHandler.post(object : Runnable {
            override fun run() {
                // While recording, the "REC" status is left in place.
                if (capture != null && !recording) {
                    binding.statusText.text = "Ready — ${capture?.trackingSummary()}\n${capture?.cameraSummary()}"
                }
                mainHandler.postDelayed(this, 300L)
            }
        })
    }

    private fun initCapture() {
        capture = CaptureSession(this, binding.glView)
    }

    private fun toggleRecording() {
        // The run block shows the toast and returns from toggleRecording.
        val cap = capture ?: run {
            Toast.makeText(this, "Camera not ready", Toast.LENGTH_SHORT).show(); return
        }
        if (!recording) {
            try {
                val sid = cap.start()
                // If start throws, none of these lines run, so the button, status and flag stay
                // idle and only the error toast shows.
                binding.btnStartStop.text = getString(R.string.stop)
                binding.statusText.text = "REC $sid"
                recording = true
            } catch (t: Throwable) {
                Toast.makeText(this, "Start failed: ${t.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            // stop may return null, which the status shows as "?".
            val dir = cap.stop()
            binding.btnStartStop.text = getString(R.string.start)
            binding.statusText.text = "Saved → ${dir?.absolutePath ?: "?"}"
            recording = false
        }
    }

    // The GL view has a GL thread to resume or pause only once CaptureSession has set its renderer.
    override fun onResume() { super.onResume(); capture?.resume(); if (capture != null) binding.glView.onResume() }
    override fun onPause()  {
        // A recording is ended when the activity pauses, so its files are closed; the saved path
        // is not shown.
        if (recording) { capture?.stop(); recording = false; binding.btnStartStop.text = getString(R.string.start) }
        // The GL view is paused before the session, the reverse of onResume.
        if (capture != null) binding.glView.onPause();  capture?.pause(); super.onPause()
    }

    // Ends the status refresh, which would otherwise keep reposting itself after the activity is gone.
    override fun onDestroy() { mainHandler.removeCallbacksAndMessages(null); super.onDestroy() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty result array from a cancelled request, leaves capture null, so
        // Start shows "Camera not ready".
        if (requestCode == REQ_CAM && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            initCapture(); capture?.resume()
        }
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    companion object { private const val REQ_CAM = 7001 }
}
