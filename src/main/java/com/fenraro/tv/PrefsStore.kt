/*
 * Adapts SharedPreferences to KeyValue so pairing data lives in the private "pairing" preferences
 * file. Writes use apply, so they are committed in the background, not before put or remove
 * returns.
 */
package com.fenraro.tv

import android.content.Context
import android.content.SharedPreferences

class PrefsStore(private val prefs: SharedPreferences) : KeyValue {
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun remove(key: String) = prefs.edit().remove(key).apply()
    override fun keys(): Set<String> = prefs.all.keys

    companion object {
        fun pairing(context: Context): PrefsStore =
            PrefsStore(context.getSharedPreferences("pairing", Context.MODE_PRIVATE))
    }
}
