// ARCore stand-in (stubs/): the real Session tracks the phone's motion through native libraries.
// This one reads the cameras from Android's CameraManager, keeps its configuration, writes an empty
// recording file and hands out frames at the origin, as there is no camera stream or motion here.
package com.google.ar.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private final Context context;
    private CameraConfig cameraConfig;
    private CameraIntrinsics intrinsics = new CameraIntrinsics(new float[2], new float[2], new int[2]);
    private Config config;
    private RecordingConfig recording;
    private boolean paused = true;
    private boolean framedSinceResume;

    public Session(Context context) throws UnavailableArcoreNotInstalledException {
        if (!installed(context)) throw new UnavailableArcoreNotInstalledException();
        this.context = context;
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        int facing = filter.getFacingDirection() == CameraConfig.FacingDirection.FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        List<CameraConfig> configs = new ArrayList<>();
        for (Map.Entry<String, CameraCharacteristics> camera : cameras(context, facing).entrySet()) {
            CameraCharacteristics chars = camera.getValue();
            Size size = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            Range<Integer>[] fps = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (size != null && fps != null && fps.length > 0) {
                // The image and texture sizes are both the pixel array size, and fps is the last
                // range listed, e.g. (30,30) of [(15,30),(30,30)]. ARCore instead reports its own
                // sizes per config.
                configs.add(new CameraConfig(camera.getKey(), size, size, fps[fps.length - 1]));
            }
        }
        return configs;
    }

    /**
     * Null until setCameraConfig is called, unlike ARCore, which returns the config it chose by
     * default.
     */
    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
        float[] calibration = characteristics(context, cameraConfig.getCameraId())
                .get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
        Size size = cameraConfig.getImageSize();
        // Focal lengths come from the calibration, or 0 without it. The principal point is always
        // the image centre, e.g. (2016, 1512) for 4032x3024, whatever cx and cy the calibration
        // holds.
        intrinsics = new CameraIntrinsics(
                calibration == null ? new float[2] : new float[] {calibration[0], calibration[1]},
                new float[] {size.getWidth() / 2f, size.getHeight() / 2f},
                new int[] {size.getWidth(), size.getHeight()});
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void resume() {
        paused = false;
        framedSinceResume = false;
    }

    public void pause() {
        paused = true;
        if (recording != null && recording.autoStopOnPause) recording = null;
    }

    /** The stand-in has no camera image to write into the texture. */
    public void setCameraTextureName(int textureId) {
    }

    public Frame update() {
        // ARCore throws SessionPausedException here; this stub throws IllegalStateException.
        if (paused) throw new IllegalStateException("Session is paused");
        TrackingState state = framedSinceResume ? TrackingState.TRACKING : TrackingState.PAUSED;
        framedSinceResume = true;
        Pose origin = new Pose(new float[3], new float[] {0f, 0f, 0f, 1f});
        return new Frame(SystemClock.elapsedRealtimeNanos(), new Camera(state, origin, intrinsics));
    }

    public void startRecording(RecordingConfig config) throws IOException {
        if (recording != null) throw new IllegalStateException("A recording is already running");
        new FileOutputStream(config.mp4DatasetFilePath).close();
        recording = config;
    }

    public void stopRecording() {
        recording = null;
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        // Always false in this stub, whatever the device.
        return false;
    }

    /** Whether ARCore's service app is installed. */
    static boolean installed(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.ar.core", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The cameras that CameraManager lists with the given LENS_FACING, by id. */
    static Map<String, CameraCharacteristics> cameras(Context context, int lensFacing) {
        Map<String, CameraCharacteristics> cameras = new LinkedHashMap<>();
        try {
            for (String id : ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()) {
                CameraCharacteristics chars = characteristics(context, id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) cameras.put(id, chars);
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        return cameras;
    }

    private static CameraCharacteristics characteristics(Context context, String id) {
        try {
            return ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(id);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
