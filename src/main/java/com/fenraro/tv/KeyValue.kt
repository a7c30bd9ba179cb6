package com.fenraro.tv

/** Simple string key-value storage. */
interface KeyValue {
    /**
     * Null means no value is stored under the key.
     */
    fun get(key: String): String?

    fun put(key: String, value: String)

    fun keys(): Set<String>

    fun remove(key: String)
}
