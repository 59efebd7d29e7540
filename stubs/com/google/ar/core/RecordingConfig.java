// ARCore stand-in (stubs/): where and how Session.startRecording records.
package com.google.ar.core;

public class RecordingConfig {
    String mp4DatasetFilePath;
    /**
     * Starts false in this stub; ARCore's default is true.
     */
    boolean autoStopOnPause;

    public RecordingConfig(Session session) {
    }

    public RecordingConfig setMp4DatasetFilePath(String path) {
        mp4DatasetFilePath = path;
        return this;
    }

    public RecordingConfig setAutoStopOnPause(boolean autoStopOnPause) {
        this.autoStopOnPause = autoStopOnPause;
        return this;
    }
}
