// ARCore stand-in (stubs/): whether ARCore is tracking the camera's motion.
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
