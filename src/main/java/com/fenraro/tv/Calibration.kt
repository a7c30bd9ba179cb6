package com.fenraro.tv

/**
 * Zero defaults match what CalibrationStore.load returns when nothing has been saved.
 */
data class Calibration(val overscan: Double = 0.0, val offsetY: Double = 0.0) {

    /** Overscan is clamped to -5%..10%. */
    fun withOverscan(step: Double): Calibration =
        copy(overscan = (overscan + step).coerceIn(-0.05, 0.10))

    /** Offset is clamped to ±30%. */
    fun withOffset(step: Double): Calibration =
        copy(offsetY = (offsetY + step).coerceIn(-0.30, 0.30))
}
