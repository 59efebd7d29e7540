/*
 * Writes one JSON line per ARCore frame to a file opened at construction, holding the camera pose,
 * intrinsics and tracking flag. onFrame and close lock the same instance, so close cannot cut a
 * line short.
 */
package sh.bbd.openpalm

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class PoseLogger(file: File) {
    private val w = BufferedWriter(FileWriter(file))

    @Synchronized
    fun onFrame(frame: Frame) {
        val cam  = frame.camera
        // Only TRACKING counts as true; for other states the pose is still written, so readers
        // check this flag.
        val tracking = cam.trackingState == TrackingState.TRACKING
        val p    = cam.pose
        val t    = p.translation
        // The quaternion is written in x, y, z, w order.
        val q    = p.rotationQuaternion
        // Focal length and principal point are in pixels for the image size written as w and h.
        val intr = cam.imageIntrinsics
        val fl   = intr.focalLength
        val pp   = intr.principalPoint
        val dim  = intr.imageDimensions
        w.append('{')
        w.append("\"t_ns\":").append(frame.timestamp.toString())
        w.append(",\"tx\":").append(t[0].toString())
        w.append(",\"ty\":").append(t[1].toString())
        w.append(",\"tz\":").append(t[2].toString())
        w.append(",\"qx\":").append(q[0].toString())
        w.append(",\"qy\":").append(q[1].toString())
        w.append(",\"qz\":").append(q[2].toString())
        w.append(",\"qw\":").append(q[3].toString())
        w.append(",\"fx\":").append(fl[0].toString())
        w.append(",\"fy\":").append(fl[1].toString())
        w.append(",\"cx\":").append(pp[0].toString())
        w.append(",\"cy\":").append(pp[1].toString())
        w.append(",\"w\":").append(dim[0].toString())
        w.append(",\"h\":").append(dim[1].toString())
        w.append(",\"tracking\":").append(if (tracking) "true" else "false")
        w.append('}')
        w.newLine()
    }

    @Synchronized
    fun close() { w.flush(); w.close() }
}
