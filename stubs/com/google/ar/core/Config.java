// ARCore stand-in (stubs/): the settings that Session.configure keeps; the stand-in acts on none.
package com.google.ar.core;

public class Config {
    /**
     * Every mode is null until set, whereas ARCore's Config starts with a default for each.
     */
    private FocusMode focusMode;
    private UpdateMode updateMode;
    private LightEstimationMode lightEstimationMode;
    private PlaneFindingMode planeFindingMode;
    private DepthMode depthMode;

    public Config(Session session) {
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    public LightEstimationMode getLightEstimationMode() {
        return lightEstimationMode;
    }

    public void setLightEstimationMode(LightEstimationMode lightEstimationMode) {
        this.lightEstimationMode = lightEstimationMode;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return planeFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
    }

    public DepthMode getDepthMode() {
        return depthMode;
    }

    public void setDepthMode(DepthMode depthMode) {
        this.depthMode = depthMode;
    }

    public enum FocusMode { AUTO }

    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    public enum LightEstimationMode { DISABLED }

    public enum PlaneFindingMode { DISABLED }

    public enum DepthMode { DISABLED, AUTOMATIC }
}
