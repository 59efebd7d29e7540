// ARCore stand-in (stubs/): a camera image's intrinsics, in pixels.
package com.google.ar.core;

/**
 * Getters return the stored arrays, where ARCore returns fresh copies.
 */
public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;
    private final int[] imageDimensions;

    CameraIntrinsics(float[] focalLength, float[] principalPoint, int[] imageDimensions) {
        this.focalLength = focalLength;
        this.principalPoint = principalPoint;
        this.imageDimensions = imageDimensions;
    }

    public float[] getFocalLength() {
        return focalLength;
    }

    public float[] getPrincipalPoint() {
        return principalPoint;
    }

    public int[] getImageDimensions() {
        return imageDimensions;
    }
}
