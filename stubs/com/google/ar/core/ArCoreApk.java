// ARCore stand-in (stubs/): the real ArCoreApk asks the ARCore service app of a certified phone.
// This one counts a phone as supported wherever Android's CameraManager lists a back-facing camera,
// and ARCore as installed when PackageManager knows its service app.
package com.google.ar.core;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Session.cameras(context, CameraCharacteristics.LENS_FACING_BACK).isEmpty()
                ? Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
                : Session.installed(context) ? Availability.SUPPORTED_INSTALLED : Availability.SUPPORTED_NOT_INSTALLED;
    }

    public enum Availability {
        UNKNOWN_CHECKING,
        SUPPORTED_INSTALLED,
        SUPPORTED_NOT_INSTALLED,
        UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED || this == SUPPORTED_NOT_INSTALLED;
        }
    }
}
