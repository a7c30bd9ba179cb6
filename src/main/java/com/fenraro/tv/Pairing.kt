/*
 * Pairs phones with the TV by checking a proof built from the current QR code or PIN, then stores
 * a per-phone secret and name in a key-value store under the "phone." prefix. authenticate later
 * checks requests against that stored secret. Too many failed pairings lock pairing for a while.
 * Each success replaces both codes.
 */
package com.fenraro.tv

import java.security.SecureRandom
import java.util.Base64

class Pairing(
    private val store: KeyValue,
    private val random: SecureRandom = SecureRandom(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    sealed interface Result {
        data class Paired(val secret: ByteArray) : Result
        data object Locked : Result
        data object Refused : Result
    }

    /**
     * The TV id is created once and stored, so instances sharing the store keep the same id.
     */
    val tvId: String = store.get(KEY_TV_ID) ?: randomHex(8).also { store.put(KEY_TV_ID, it) }

    var pin: String = newPin()
        private set

    var qrCode: String = randomHex(16)
        private set

    val phoneNames: List<String>
        get() = store.keys()
            .filter { it.startsWith(PREFIX) && it.endsWith(NAME) }
            .mapNotNull { store.get(it) }

    private var failures = 0
    private var lockedUntil = 0L

    /**
     * The lock ends by itself once the clock passes lockedUntil; nothing else clears it.
     */
    val isLocked: Boolean get() = clock() < lockedUntil

    @Synchronized
    fun pair(phoneId: String, name: String?, mac: ByteArray?, nonce: ByteArray): Result {
        if (isLocked) return Result.Locked

        // The QR code is tried before the PIN, and the secret is derived from whichever one
        // matches.
        val code = listOf(qrCode, pin).firstOrNull { code ->
            Crypto.matches(Crypto.pairingProof(code, nonce, phoneId), mac)
        }
        if (code == null) {
            failures++
            if (failures >= MAX_FAILURES) {
                failures = 0
                lockedUntil = clock() + LOCK_MS
            }
            return Result.Refused
        }
        failures = 0

        val secret = Crypto.sharedSecret(code, nonce, phoneId)
        // Trimming runs before the new entry is written, so the phone being paired is never among
        // the entries removed.
        trimPhones(phoneId)
        store.put("$PREFIX$phoneId", Base64.getEncoder().encodeToString(secret))
        // A missing name defaults to "iPhone", and names are cut to 40 characters.
        store.put("$PREFIX$phoneId$NAME", (name ?: "iPhone").take(40))
        // One-shot codes: a code is spent once used
        pin = newPin()
        qrCode = randomHex(16)
        return Result.Paired(secret)
    }

    fun authenticate(phoneId: String, mac: ByteArray?, nonce: ByteArray): Boolean {
        val secret = store.get("$PREFIX$phoneId")
            ?.let { Base64.getDecoder().decode(it) }
            ?: return false
        return Crypto.matches(Crypto.authProof(secret, nonce, phoneId), mac)
    }

    /**
     * This removes every phone secret and name but keeps the TV id.
     */
    fun forgetAll() = store.keys().filter { it.startsWith(PREFIX) }.forEach(store::remove)

    fun newNonce(): ByteArray = ByteArray(16).also(random::nextBytes)

    // Makes room for a new phone so that at most MAX_PHONES stay paired. A phone pairing again
    // is not counted, as storing it again does not add one.
    private fun trimPhones(phoneId: String) {
        val phoneIds = store.keys()
            .filter { it.startsWith(PREFIX) && !it.endsWith(NAME) && it != "$PREFIX$phoneId" }
        if (phoneIds.size < MAX_PHONES) return
        // Example: with 5 other phones stored and MAX_PHONES 4, 2 are removed, leaving 3 plus the
        // new one. Which ones go depends on the order of store.keys().
        phoneIds.take(phoneIds.size - MAX_PHONES + 1).forEach {
            store.remove(it)
            store.remove("$it$NAME")
        }
    }

    /**
     * This always gives six digits, from 100000 to 999999.
     */
    private fun newPin(): String = (100_000 + random.nextInt(900_000)).toString()

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_PHONES = 4
        const val MAX_FAILURES = 5
        const val LOCK_MS = 60_000L
        private const val KEY_TV_ID = "tvId"
        private const val PREFIX = "phone."
        private const val NAME = ".name"
    }
}
