/*
 * Runs an ARCore capture pipeline. The constructor wires a GLSurfaceView to an ArRenderer whose
 * per-frame callback feeds the pose logger and the cached tracking state. resume() creates and
 * configures the Session on demand, picking the largest back-camera config. start() then opens a
 * folder where ARCore records an MP4 while pose and IMU loggers write JSONL and meta.json captures
 * device and camera calibration. A non-null currentDir marks a capture in progress: stop() clears
 * it, and camera cycling is refused while it is set.
 */
package sh.bbd.openpalm

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.os.Build
import android.util.Log
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.RecordingConfig
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the ARCore Session and exposes start/stop helpers.
 * The same Session is also held by ArRenderer for per-frame pose capture.
 */
class CaptureSession(private val ctx: Context, glView: GLSurfaceView) {

    companion object {
        private const val TAG = "CaptureSession"
    }

    /**
     * Built in init; the lambda passed to it is the only place frames reach poseLogger and
     * lastTrackingState.
     */
    private val renderer: ArRenderer
    /**
     * Stays null until ensureSession succeeds; start() is the only public method that fails on
     * null, the others quietly do nothing.
     */
    private var session: Session? = null
    private var poseLogger: PoseLogger? = null
    private var imuLogger: ImuLogger? = null
    /**
     * Doubles as the recording flag: set by start(), cleared by stop(), checked by canCycleCamera
     * and cycleCamera.
     */
    private var currentDir: File? = null
    /**
     * Sorted largest image area first; configIndex points into this list and is reset to 0
     * whenever the session is created.
     */
    private var allConfigs: List<CameraConfig> = emptyList()
    private var configIndex: Int = 0

    /**
     * Volatile because the renderer callback writes it while trackingSummary() may read it from
     * another thread.
     */
    @Volatile private var lastTrackingState: TrackingState = TrackingState.STOPPED

    init {
        // poseLogger is null outside a capture, so frames are only logged between start() and
        // stop().
        renderer = ArRenderer { frame ->
            poseLogger?.onFrame(frame)
            lastTrackingState = frame.camera.trackingState
        }
        // Keeps the EGL context, and so the renderer's GL objects, alive across GLSurfaceView
        // pauses where the device allows it.
        glView.preserveEGLContextOnPause = true
        // Client version and config chooser must be set before setRenderer, which GLSurfaceView
        // enforces.
        glView.setEGLContextClientVersion(2)
        // 8 bits each for RGBA, a 16-bit depth buffer and no stencil.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glView.setRenderer(renderer)
        glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }

    /** Lazily creates the Session if needed, then resumes it. */
    fun resume() {
        // While availability is still UNKNOWN_CHECKING no session is made, so each later resume()
        // retries creation.
        ensureSession()
        // Session can still be null here if ARCore is unsupported, not installed or still checking.
        // Resume then does nothing.
        session?.resume()
    }

    fun pause() {
        // Because recordings use setAutoStopOnPause(true), pausing mid-capture also ends the MP4,
        // while the loggers run on until stop().
        session?.pause()
    }

    val canCycleCamera: Boolean
        get() = session != null && currentDir == null

    fun cameraSummary(): String {
        // With no configs this gives "cam: -"; otherwise, e.g. index 0 of 3 with id "0" at
        // 1920x1080, it gives "cam 0 1920x1080 [1/3]".
        val c = allConfigs.getOrNull(configIndex) ?: return "cam: -"
        return "cam ${c.cameraId} ${c.imageSize.width}x${c.imageSize.height} [${configIndex + 1}/${allConfigs.size}]"
    }

    /** Cycle through the device's back cameras. No-op if a recording is in progress. */
    fun cycleCamera() {
        val s = session ?: return
        // With zero or one config there is nothing to switch to.
        if (allConfigs.size < 2) return
        if (currentDir != null) return
        // Wraps around: with 3 configs, index 2 goes back to 0.
        configIndex = (configIndex + 1) % allConfigs.size
        Log.i(TAG, "Switching to ${cameraSummary()}")
        // ARCore only accepts a new camera config while the session is paused, hence the
        // pause/set/resume order.
        s.pause()
        s.setCameraConfig(allConfigs[configIndex])
        s.resume()
    }

    private fun ensureSession() {
        if (session != null) return
        // This call can report UNKNOWN_CHECKING at first; returning here leaves session null so
        // the next resume() asks again.
        val avail = ArCoreApk.getInstance().checkAvailability(ctx)
        if (avail == ArCoreApk.Availability.UNKNOWN_CHECKING) return
        if (!avail.isSupported) {
            Log.e(TAG, "ARCore not supported: $avail")
            return
        }

        // A supported phone without ARCore, or with too old a one, cannot make a session yet.
        val s = try { Session(ctx) } catch (e: UnavailableException) {
            Log.e(TAG, "ARCore unavailable", e)
            return
        }
        // Enumerate available back-facing camera configs.
        val filter = CameraConfigFilter(s)
            .setFacingDirection(CameraConfig.FacingDirection.BACK)
        // Only back-facing configs are considered, so front cameras never appear in allConfigs.
        val cfgs = s.getSupportedCameraConfigs(filter)
        // Sort by total resolution area (largest first), then by cameraId for stability.
        allConfigs = cfgs.sortedWith(
            compareByDescending<CameraConfig> { it.imageSize.width * it.imageSize.height }
                .thenBy { it.cameraId }
        )
        for ((i, c) in allConfigs.withIndex()) {
            Log.i(TAG, "CameraConfig[$i] id=${c.cameraId} image=${c.imageSize.width}x${c.imageSize.height} " +
                    "texture=${c.textureSize.width}x${c.textureSize.height} fps=${c.fpsRange}")
        }
        // If the filter found nothing, the session keeps ARCore's default camera config and
        // cameraSummary() shows "cam: -".
        if (allConfigs.isNotEmpty()) {
            configIndex = 0   // biggest
            s.cameraConfig = allConfigs[0]
        }

        // Light, plane and depth features are off; writeMeta reports depth_mode as DISABLED to
        // match.
        val cfg = Config(s).apply {
            focusMode = Config.FocusMode.AUTO
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            lightEstimationMode = Config.LightEstimationMode.DISABLED
            planeFindingMode = Config.PlaneFindingMode.DISABLED
            depthMode = Config.DepthMode.DISABLED
        }
        // The session is configured before it is stored or handed to the renderer, so neither sees
        // an unconfigured session.
        s.configure(cfg)
        session = s
        renderer.setArSession(s)
    }

    /** Begin a capture. Returns the session_id (also used as the folder name). */
    fun start(): String {
        // Throws IllegalStateException when resume() has not yet produced a session.
        val s = session ?: error("AR session not ready — is the device ARCore-certified?")
        // The id has one-second resolution, so two starts within the same second share one folder.
        val sid = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val dir = File(ctx.getExternalFilesDir(null), "sessions/$sid").apply { mkdirs() }
        // Set before recording begins so camera cycling is blocked for the rest of the capture.
        currentDir = dir

        val mp4 = File(dir, "video.mp4")
        val rec = RecordingConfig(s)
            .setMp4DatasetFilePath(mp4.absolutePath)
            .setAutoStopOnPause(true)
        s.startRecording(rec)

        poseLogger = PoseLogger(File(dir, "pose.jsonl"))
        // The IMU logger needs an explicit start; the pose logger is driven by the renderer
        // callback instead.
        imuLogger = ImuLogger(ctx, File(dir, "imu.jsonl")).also { it.start() }
        // Written after recording starts, describing the camera config selected by configIndex at
        // that moment.
        writeMeta(dir)

        Log.i(TAG, "Recording to $dir")
        return sid
    }

    fun stop(): File? {
        // A failing stopRecording is logged rather than thrown so the loggers are still closed and
        // the folder still returned.
        try { session?.stopRecording() } catch (t: Throwable) { Log.w(TAG, "stopRecording failed", t) }
        poseLogger?.close(); poseLogger = null
        imuLogger?.stop();   imuLogger = null
        // Returns null when stop() is called without a capture in progress.
        val d = currentDir
        currentDir = null
        return d
    }

    fun trackingSummary(): String = when (lastTrackingState) {
        TrackingState.TRACKING -> "tracking"
        // ARCore's PAUSED state is shown as "initializing" because tracking has not been
        // established yet.
        TrackingState.PAUSED   -> "initializing"
        TrackingState.STOPPED  -> "stopped"
    }

    private fun writeMeta(dir: File) {
        // cam is null when no configs were found; the camera fields below are then left out.
        val cam = allConfigs.getOrNull(configIndex)
        val s = session
        val meta = JSONObject()
            .put("version", "sprint1")
            .put("schema_version", "openpalm.capture_meta.v2")
            .put("device_model", Build.MODEL)
            .put("device_manufacturer", Build.MANUFACTURER)
            .put("android_sdk", Build.VERSION.SDK_INT)
            .put("app_version", "0.1.0")
            .put("started_at_wall_ms", System.currentTimeMillis())
            .put("timebase", "SystemClock.elapsedRealtimeNanos")
        if (cam != null) {
            meta.put("camera_id", cam.cameraId)
                .put("image_w", cam.imageSize.width)
                .put("image_h", cam.imageSize.height)
                .put("camera_config", cameraConfigJson(cam))
            val c2 = camera2Metadata(cam)
            if (c2 != null) {
                meta.put("camera2", c2)
                // The calibration block is also copied to the top level so readers need not dig
                // into camera2.
                c2.optJSONObject("camera_calibration")?.let { meta.put("camera_calibration", it) }
            }
        }
        if (s != null) {
            // Depth support is probed with AUTOMATIC even though depth is disabled, recording what
            // the device could do.
            meta.put("arcore", JSONObject()
                .put("depth_supported", s.isDepthModeSupported(Config.DepthMode.AUTOMATIC))
                .put("depth_mode", "DISABLED")
                .put("pose_source", "arcore_vio")
                .put("recording_api", "Session.startRecording"))
        }
        meta.put("imu", ImuLogger.sensorMetadata(ctx))
        // Indented two spaces per level and ended with a newline.
        File(dir, "meta.json").writeText(meta.toString(2) + "\n")
    }

    private fun cameraConfigJson(cam: CameraConfig): JSONObject = JSONObject()
        .put("camera_id", cam.cameraId)
        .put("image_size", sizeJson(cam.imageSize.width, cam.imageSize.height))
        .put("texture_size", sizeJson(cam.textureSize.width, cam.textureSize.height))
        .put("fps_range", JSONObject()
            .put("lower", cam.fpsRange.lower)
            .put("upper", cam.fpsRange.upper))

    /**
     * Any Throwable, such as Camera2 not knowing the ARCore camera id, becomes an object carrying
     * the error name and message instead of failing writeMeta.
     */
    private fun camera2Metadata(cam: CameraConfig): JSONObject? {
        return try {
            val manager = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val chars: CameraCharacteristics = manager.getCameraCharacteristics(cam.cameraId)
            JSONObject().apply {
                put("camera_id", cam.cameraId)
                // chars.get may return null, and org.json's put with a null value stores no key,
                // so unsupported characteristics are simply absent.
                put("hardware_level", chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
                put("lens_facing", chars.get(CameraCharacteristics.LENS_FACING))
                put("sensor_orientation", chars.get(CameraCharacteristics.SENSOR_ORIENTATION))
                chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.let {
                    put("available_focal_lengths_mm", floatArrayJson(it))
                }
                chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.let {
                    put("sensor_physical_size_mm", sizeFJson(it.width, it.height))
                }
                chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)?.let {
                    put("pixel_array_size", sizeJson(it.width, it.height))
                }
                chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let {
                    put("active_array_size", rectJson(it.left, it.top, it.right, it.bottom))
                }
                chars.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE)?.let {
                    put("pre_correction_active_array_size", rectJson(it.left, it.top, it.right, it.bottom))
                }
                chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.let {
                    put("available_video_stabilization_modes", intArrayJson(it))
                }
                chars.get(CameraCharacteristics.LENS_POSE_TRANSLATION)?.let {
                    put("lens_pose_translation_m", floatArrayJson(it))
                }
                chars.get(CameraCharacteristics.LENS_POSE_ROTATION)?.let {
                    put("lens_pose_rotation_quat", floatArrayJson(it))
                }

                // The intrinsic array is read as fx, fy, cx, cy, skew; a short array leaves the
                // missing entries null and skew at 0.
                val intr = chars.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)
                val dist = chars.get(CameraCharacteristics.LENS_DISTORTION)
                if (intr != null) {
                    val fx = intr.getOrNull(0)
                    val fy = intr.getOrNull(1)
                    val cx = intr.getOrNull(2)
                    val cy = intr.getOrNull(3)
                    val skew = intr.getOrNull(4) ?: 0f
                    val calibration = JSONObject()
                        .put("source", "android_camera2_lens_intrinsic_calibration")
                        .put("width", cam.imageSize.width)
                        .put("height", cam.imageSize.height)
                        .put("distortion_model", "android_camera2")
                        .put("intrinsic_calibration_raw", floatArrayJson(intr))
                        .put("fx", fx)
                        .put("fy", fy)
                        .put("cx", cx)
                        .put("cy", cy)
                        .put("skew", skew)
                        .put("camera_matrix", JSONArray()
                            .put(JSONArray().put(fx).put(skew).put(cx))
                            .put(JSONArray().put(0.0).put(fy).put(cy))
                            .put(JSONArray().put(0.0).put(0.0).put(1.0)))
                    if (dist != null) {
                        calibration.put("distortion_coeffs", floatArrayJson(dist))
                        calibration.put("distortion_coeffs_source", "CameraCharacteristics.LENS_DISTORTION")
                    } else {
                        calibration.put("distortion_coeffs", JSONArray())
                        calibration.put("distortion_coeffs_source", "missing")
                    }
                    put("camera_calibration", calibration)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Camera2 metadata unavailable for camera ${cam.cameraId}", t)
            JSONObject()
                .put("camera_id", cam.cameraId)
                .put("error", t.javaClass.simpleName)
                .put("message", t.message)
        }
    }

    private fun sizeJson(w: Int, h: Int): JSONObject = JSONObject()
        .put("w", w)
        .put("h", h)

    private fun sizeFJson(w: Float, h: Float): JSONObject = JSONObject()
        .put("w", w)
        .put("h", h)

    /**
     * Width and height are derived from the corners, e.g. left 0 and right 4032 give w 4032.
     */
    private fun rectJson(left: Int, top: Int, right: Int, bottom: Int): JSONObject = JSONObject()
        .put("left", left)
        .put("top", top)
        .put("right", right)
        .put("bottom", bottom)
        .put("w", right - left)
        .put("h", bottom - top)

    private fun floatArrayJson(values: FloatArray): JSONArray = JSONArray().apply {
        // Each float is widened to Double, so e.g. 0.1f is written as 0.10000000149011612.
        for (v in values) put(v.toDouble())
    }

    private fun intArrayJson(values: IntArray): JSONArray = JSONArray().apply {
        for (v in values) put(v)
    }
}
