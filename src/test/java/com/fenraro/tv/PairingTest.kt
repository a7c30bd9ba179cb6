/*
 * Plain tests of Pairing over an in-memory KeyValue and a clock read from now, so lock expiry is
 * tested by moving now rather than waiting. Each proof is built the way a phone builds it, from a
 * code, one fixed nonce and the phone id.
 */
package com.fenraro.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pairing's rules beyond one phone's handshake: lock expiry, straight refusals, the phone limit. */
class PairingTest {
    /**
     * A sorted map, so keys() comes back in a stable order.
     */
    private val store = object : KeyValue {
        val map = sortedMapOf<String, String>()
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String) { map[key] = value }
        override fun keys() = map.keys.toSet()
        override fun remove(key: String) { map.remove(key) }
    }
    private var now = 0L
    private val pairing = Pairing(store, clock = { now })
    private val nonce = ByteArray(16)

    private fun pair(id: String, code: String = pairing.pin) =
        pairing.pair(id, id, Crypto.pairingProof(code, nonce, id), nonce)

    @Test
    fun onlyStraightRefusalsLockAndTheLockEnds() {
        // MAX_FAILURES − 1 refusals followed by a success do not lock, and phone b then needs a
        // full MAX_FAILURES refusals of its own before the lock, so the success cleared the count.
        repeat(Pairing.MAX_FAILURES - 1) { assertEquals(Pairing.Result.Refused, pair("a", "000000")) }
        assertTrue(pair("a") is Pairing.Result.Paired)
        repeat(Pairing.MAX_FAILURES - 1) { pair("b", "000000") }
        assertFalse(pairing.isLocked)
        pair("b", "000000")
        assertEquals(Pairing.Result.Locked, pair("b"))
        // Moving the clock on by exactly LOCK_MS ends the lock.
        now += Pairing.LOCK_MS
        assertTrue(pair("b") is Pairing.Result.Paired)
    }

    @Test
    fun keepsAtMostFourPhonesAndForgetsAllButTheTvId() {
        val tvId = pairing.tvId
        // Five phones pair, but only MAX_PHONES are kept. The last one paired is among them and
        // can still authenticate.
        val secrets = (1..5).map { (pair("phone$it") as Pairing.Result.Paired).secret }
        assertEquals(Pairing.MAX_PHONES, pairing.phoneNames.size)
        assertTrue("phone5" in pairing.phoneNames)
        assertTrue(pairing.authenticate("phone5", Crypto.authProof(secrets[4], nonce, "phone5"), nonce))

        pairing.forgetAll()
        assertTrue(pairing.phoneNames.isEmpty())
        assertFalse(pairing.authenticate("phone5", Crypto.authProof(secrets[4], nonce, "phone5"), nonce))
        // forgetAll removes phones and their secrets, but a fresh Pairing over the same store
        // reads back the same tvId.
        assertEquals(tvId, Pairing(store).tvId)
    }
}
