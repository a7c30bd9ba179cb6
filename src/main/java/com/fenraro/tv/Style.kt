/*
 * Holds a display style and converts it to and from JSON. The style has a scale, a mask kind, a
 * mask opacity and a flag for showing the original. parse fills missing fields with the
 * constructor's defaults and clamps numbers into range.
 */
package com.fenraro.tv

import org.json.JSONObject

data class Style(
    val scale: Double = 1.0,
    val mask: Mask = Mask.FITTED,
    val maskOpacity: Double = 0.85,
    val showsOriginal: Boolean = false,
) {
    enum class Mask(val wire: String) {
        FITTED("fitted"), BAND("band"), NONE("none");

        companion object {
            /**
             * A missing or unknown wire value falls back to FITTED.
             */
            fun of(value: String?) = entries.firstOrNull { it.wire == value } ?: FITTED
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("scale", scale)
        .put("mask", mask.wire)
        .put("maskOpacity", maskOpacity)
        .put("showsOriginal", showsOriginal)

    companion object {
        fun parse(json: JSONObject?): Style? {
            json ?: return null
            return Style(
                scale = json.optDouble("scale", 1.0).coerceIn(0.5, 2.5),
                mask = Mask.of(json.optString("mask")),
                maskOpacity = json.optDouble("maskOpacity", 0.85).coerceIn(0.0, 1.0),
                showsOriginal = json.optBoolean("showsOriginal", false),
            )
        }
    }
}
