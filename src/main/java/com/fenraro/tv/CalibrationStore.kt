/*
 * Stores a Calibration as two floats in the private "calibration" preferences file; load returns
 * zeros for any value never saved.
 */
package com.fenraro.tv

import android.content.Context
import android.content.SharedPreferences

object CalibrationStore {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("calibration", Context.MODE_PRIVATE)

    fun load(context: Context): Calibration =
        Calibration(
            prefs(context).getFloat("overscan", 0f).toDouble(),
            prefs(context).getFloat("offsetY", 0f).toDouble(),
        )

    /**
     * Doubles are narrowed to Float, so a loaded Calibration may differ slightly from the saved
     * one.
     */
    fun save(context: Context, calibration: Calibration) = prefs(context).edit()
        .putFloat("overscan", calibration.overscan.toFloat())
        .putFloat("offsetY", calibration.offsetY.toFloat())
        .apply()
}
