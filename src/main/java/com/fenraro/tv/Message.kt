/*
 * Holds one protocol message as a flat set of optional fields and converts it to and from JSON.
 * toJson writes only the fields that are set, and parse reads them back the same way. On the way
 * in, parse cuts ids and names to 64 characters, caps the text lists, and keeps a box only when it
 * has four numbers.
 */
package com.fenraro.tv

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * One datagram of the overlay protocol, both directions, with its JSON codec.
 */
data class Message(
    val t: String,
    val v: Int? = null,
    val id: String? = null,
    val name: String? = null,
    val nonce: String? = null,
    val mac: String? = null,
    val code: String? = null,
    val g: Int? = null,
    val s: Int? = null,
    val lines: List<String>? = null,
    val originals: List<String>? = null,
    val box: Box? = null,
    val rtl: Boolean? = null,
    val style: Style? = null,
    val ts: Long? = null,
) {
    /**
     * Null fields are left out rather than written as JSON null, so parse turns them back into
     * null and the text stays short.
     */
    fun toJson(): String =
        JSONObject().apply {
            put("t", t)
            v?.let { put("v", it) }
            id?.let { put("id", it) }
            name?.let { put("name", it) }
            nonce?.let { put("nonce", it) }
            mac?.let { put("mac", it) }
            code?.let { put("code", it) }
            g?.let { put("g", it) }
            s?.let { put("s", it) }
            ts?.let { put("ts", it) }
            lines?.let { put("lines", JSONArray(it)) }
            originals?.let { put("originals", JSONArray(it)) }
            // The box is written as a bare array in x, y, width, height order, and parse accepts
            // it back only when it has exactly four entries.
            box?.let { put("box", JSONArray(listOf(it.x, it.y, it.width, it.height))) }
            rtl?.let { put("rtl", it) }
            style?.let { put("style", it.toJson()) }
        }.toString()

    companion object {
        /** Throws [IOException] when the text is not JSON or has no kind ("t"). */
        @Throws(IOException::class)
        fun parse(text: String): Message {
            val o = try {
                JSONObject(text)
            } catch (e: Exception) {
                // Any JSON parsing failure is rewrapped, so callers only have to handle
                // IOException.
                throw IOException("not JSON")
            }
            // A missing kind and an empty kind both throw, since optString yields an empty string
            // for a missing key.
            val t = o.optString("t").ifEmpty { throw IOException("no kind") }
            return Message(
                t = t,
                v = o.optIntOrNull("v"),
                id = o.optStringOrNull("id")?.take(64),
                name = o.optStringOrNull("name")?.take(64),
                nonce = o.optStringOrNull("nonce"),
                mac = o.optStringOrNull("mac"),
                code = o.optStringOrNull("code"),
                g = o.optIntOrNull("g"),
                s = o.optIntOrNull("s"),
                lines = o.optStrings("lines"),
                originals = o.optStrings("originals"),
                box = o.optJSONArray("box")?.takeIf { it.length() == 4 }?.let {
                    Box(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3))
                },
                rtl = if (o.has("rtl")) o.optBoolean("rtl") else null,
                style = Style.parse(o.optJSONObject("style")),
                ts = if (o.has("ts")) o.optLong("ts") else null,
            )
        }

        // Presence is checked first because optInt alone returns 0 for a missing key, which could
        // not be told apart from a real 0.
        private fun JSONObject.optIntOrNull(key: String): Int? =
            if (has(key)) optInt(key) else null

        // An explicit JSON null is treated the same as a missing key.
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (!has(key) || isNull(key)) null else optString(key)

        private fun JSONObject.optStrings(key: String): List<String>? {
            // A missing or non-array value gives null rather than an empty list; for example,
            // eight entries come back as the first six.
            val a = optJSONArray(key) ?: return null
            // At most 6 entries, each cut to 300 chars.
            return (0 until minOf(a.length(), 6)).map { a.optString(it).take(300) }
        }
    }
}
