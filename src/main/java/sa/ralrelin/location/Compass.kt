/*
 * Turns rotation-vector readings into a smoothed heading published through a state flow, with
 * sensor accuracy in a second flow. start registers at UI rate and stop unregisters. Each event
 * remaps the rotation matrix to the screen rotation, takes azimuth, adds declination at the last
 * fix, and blends the result into the previous heading; updatedAt records the event time.
 */
package sa.ralrelin.location

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import kotlinx.coroutines.flow.MutableStateFlow
import sa.ralrelin.domain.Fix
import sa.ralrelin.domain.Geo

class Compass(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(SensorManager::class.java)
    private val display = context.getSystemService(WindowManager::class.java).defaultDisplay
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    val heading = MutableStateFlow<Double?>(null)
    val accuracy = MutableStateFlow(SensorManager.SENSOR_STATUS_UNRELIABLE)
    var fix: Fix? = null
    var updatedAt = 0L
        private set
    /**
     * Without a rotation-vector sensor nothing is registered and heading stays null.
     */
    fun start() { sensor?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) } }
    fun stop() = manager.unregisterListener(this)
    override fun onAccuracyChanged(sensor: Sensor?, value: Int) { accuracy.value = value }
    override fun onSensorChanged(event: SensorEvent) {
        val matrix = FloatArray(9); val remapped = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        // Axis pairs keep azimuth measured from the top of the screen as the display turns;
        // unrotated displays keep the device axes.
        val axes = when (display.rotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, remapped)
        val values = FloatArray(3); SensorManager.getOrientation(remapped, values)
        // With no fix the declination is zero, so the heading stays magnetic rather than true.
        val declination = fix?.let { GeomagneticField(it.point.lat.toFloat(), it.point.lon.toFloat(), (it.altitude ?: 0.0).toFloat(), System.currentTimeMillis()).declination } ?: 0f
        // Adding 360 before the modulo keeps results in 0 until 360, e.g. azimuth −90° with
        // declination 3° gives 273°.
        val next = (Math.toDegrees(values[0].toDouble()) + declination + 360.0) % 360.0
        // Move the shown heading a fraction of the way toward the new reading
        heading.value = heading.value?.let { (it + Geo.angle(next, it) * 0.18 + 360.0) % 360.0 } ?: next
        updatedAt = System.currentTimeMillis()
    }
}
