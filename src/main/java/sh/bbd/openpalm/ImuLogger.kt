/*
 * Records accelerometer and gyroscope samples to a file as one JSON object per line, plus a
 * separate description of both sensors. The constructor opens the file and looks up the sensors,
 * start registers this listener for whichever sensors exist, and stop unregisters it and flushes
 * and closes the file. onSensorChanged runs on sensor callbacks and stop runs on the caller's
 * thread, so both write or close only while holding the writer's lock.
 */
package sh.bbd.openpalm

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import org.json.JSONArray
import org.json.JSONObject

class ImuLogger(ctx: Context, file: File) : SensorEventListener {
    private val sm   = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without the sensor; start then skips it, and sensorMetadata marks it
     * unavailable.
     */
    private val accel: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyro : Sensor? = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * Opening here creates or truncates the file at construction, before start; lines build up in
     * the buffer until stop flushes.
     */
    private val w = BufferedWriter(FileWriter(file))
    /**
     * Makes a repeated start, or a stop before start, return without doing anything.
     */
    @Volatile private var started = false

    fun start() {
        if (started) return
        started = true
        // Both sensors feed this one listener, and onSensorChanged tells them apart by type.
        accel?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST) }
        gyro?.let  { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST) }
    }

    fun stop() {
        if (!started) return
        started = false
        sm.unregisterListener(this)
        // Taking the same lock as onSensorChanged keeps a line from being cut off when the writer
        // closes.
        synchronized(w) { w.flush(); w.close() }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val kind = when (event.sensor.type) {
            // Other sensor types return before anything is written.
            Sensor.TYPE_ACCELEROMETER -> "a"; Sensor.TYPE_GYROSCOPE -> "g"; else -> return
        }
        // values 0, 1 and 2 are the x, y and z axes for both sensor types.
        val v = event.values
        synchronized(w) {
            w.append('{')
            // A sample line looks like {"t_ns":5000,"k":"a","x":0.1,"y":9.8,"z":0.0}.
            w.append("\"t_ns\":").append(event.timestamp.toString())
            w.append(",\"k\":\"").append(kind).append('"')
            w.append(",\"x\":").append(v[0].toString())
            w.append(",\"y\":").append(v[1].toString())
            w.append(",\"z\":").append(v[2].toString())
            w.append('}')
            w.newLine()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    companion object {
        fun sensorMetadata(ctx: Context): JSONObject {
            val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            return JSONObject()
                .put("timebase", "SystemClock.elapsedRealtimeNanos")
                .put("sensors", JSONArray().put(sensorJson(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), "accelerometer", "m/s^2"))
                    .put(sensorJson(sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE), "gyroscope", "rad/s")))
        }

        private fun sensorJson(sensor: Sensor?, kind: String, unit: String): JSONObject =
            JSONObject()
                .put("kind", kind)
                .put("unit", unit)
                .put("available", sensor != null)
                .apply {
                    // A missing sensor gets only kind, unit and available:false.
                    if (sensor != null) {
                        put("name", sensor.name)
                        put("vendor", sensor.vendor)
                        put("version", sensor.version)
                        put("type", sensor.type)
                        put("resolution", sensor.resolution.toDouble())
                        put("maximum_range", sensor.maximumRange.toDouble())
                        put("power_ma", sensor.power.toDouble())
                        put("min_delay_us", sensor.minDelay)
                        put("max_delay_us", sensor.maxDelay)
                        put("is_wake_up_sensor", sensor.isWakeUpSensor)
                    }
                }
    }
}
