// ARCore stand-in (stubs/): a camera position and rotation (quaternion x, y, z, w).
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotationQuaternion;

    public Pose(float[] translation, float[] rotationQuaternion) {
        this.translation = translation;
        this.rotationQuaternion = rotationQuaternion;
    }

    public float[] getTranslation() {
        return translation;
    }

    public float[] getRotationQuaternion() {
        return rotationQuaternion;
    }
}
