package com.fenraro.tv

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pairing and session proofs.
 *
 * HMAC-SHA256 over label, nonce and phone id in a fixed order.
 */
object Crypto {

    fun pairingProof(code: String, nonce: ByteArray, phoneId: String): ByteArray =
        mac(code.toByteArray(), "pair", nonce, phoneId)

    fun sharedSecret(code: String, nonce: ByteArray, phoneId: String): ByteArray =
        mac(code.toByteArray(), "secret", nonce, phoneId)

    fun authProof(secret: ByteArray, nonce: ByteArray, phoneId: String): ByteArray =
        mac(secret, "auth", nonce, phoneId)

    /** Constant-time comparison; a missing value never matches. */
    fun matches(expected: ByteArray, given: ByteArray?): Boolean =
        given != null && MessageDigest.isEqual(expected, given)

    /**
     * Label, nonce and phone id are joined without separators or lengths. Strings become UTF-8
     * bytes. Only the label keeps the pairing proof, shared secret and auth proof apart for the
     * same code and nonce.
     */
    private fun mac(key: ByteArray, label: String, nonce: ByteArray, phoneId: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(label.toByteArray())
        mac.update(nonce)
        mac.update(phoneId.toByteArray())
        return mac.doFinal()
    }
}
