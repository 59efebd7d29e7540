// ARCore stand-in (stubs/): the camera's state in one Frame.
package com.google.ar.core;

/**
 * Unlike ARCore's Camera, offers no display-oriented pose or projection matrix.
 */
public class Camera {
    private final TrackingState trackingState;
    private final Pose pose;
    private final CameraIntrinsics imageIntrinsics;

    Camera(TrackingState trackingState, Pose pose, CameraIntrinsics imageIntrinsics) {
        this.trackingState = trackingState;
        this.pose = pose;
        this.imageIntrinsics = imageIntrinsics;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getPose() {
        return pose;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return imageIntrinsics;
    }
}
