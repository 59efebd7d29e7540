// ARCore stand-in (stubs/): one camera that Session offers, as read from Android's CameraManager.
package com.google.ar.core;

import android.util.Range;
import android.util.Size;

/**
 * Unlike ARCore's CameraConfig, this stub has no getFacingDirection, though it defines
 * FacingDirection.
 */
public class CameraConfig {
    private final String cameraId;
    private final Size imageSize;
    private final Size textureSize;
    private final Range<Integer> fpsRange;

    CameraConfig(String cameraId, Size imageSize, Size textureSize, Range<Integer> fpsRange) {
        this.cameraId = cameraId;
        this.imageSize = imageSize;
        this.textureSize = textureSize;
        this.fpsRange = fpsRange;
    }

    public String getCameraId() {
        return cameraId;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Size getTextureSize() {
        return textureSize;
    }

    public Range<Integer> getFpsRange() {
        return fpsRange;
    }

    public enum FacingDirection {
        BACK,
        FRONT
    }
}
