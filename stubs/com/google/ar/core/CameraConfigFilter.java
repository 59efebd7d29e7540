// ARCore stand-in (stubs/): picks the cameras that Session.getSupportedCameraConfigs offers.
package com.google.ar.core;

public class CameraConfigFilter {
    private CameraConfig.FacingDirection facingDirection = CameraConfig.FacingDirection.BACK;

    /**
     * Ignores the session, which ARCore's filter is built from.
     */
    public CameraConfigFilter(Session session) {
    }

    public CameraConfigFilter setFacingDirection(CameraConfig.FacingDirection facingDirection) {
        this.facingDirection = facingDirection;
        return this;
    }

    public CameraConfig.FacingDirection getFacingDirection() {
        return facingDirection;
    }
}
