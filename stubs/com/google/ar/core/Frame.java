// ARCore stand-in (stubs/): what Session.update returns for one frame.
package com.google.ar.core;

public class Frame {
    private final long timestamp;
    private final Camera camera;

    Frame(long timestamp, Camera camera) {
        this.timestamp = timestamp;
        this.camera = camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }
}
