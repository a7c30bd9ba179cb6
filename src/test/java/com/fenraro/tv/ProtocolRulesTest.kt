/*
 * Tests of the wire format: a 4-byte length written by writeInt followed by that many body bytes,
 * the JSON codec's refusals and field bounds, and SubtitleOrder's rules for dropping frames.
 */
package com.fenraro.tv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Framing, the JSON codec and frame order, which every phone job rests on. */
class ProtocolRulesTest {
    /**
     * Writes a raw length prefix and body so the tests can feed Wire.read lengths that Wire.write
     * would never produce.
     */
    private fun frame(length: Int, body: ByteArray = ByteArray(0)) = DataInputStream(
        ByteArrayInputStream(ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(length); write(body) } }.toByteArray())
    )

    @Test
    fun framesCountUtf8BytesAndRefuseBadLengths() {
        val message = Message(t = "show", g = 2, s = 3, lines = listOf("é"), originals = listOf("e"), box = Box(0.1, 0.2, 0.3, 0.4), rtl = false)
        val out = ByteArrayOutputStream()
        Wire.write(DataOutputStream(out), message)
        val bytes = out.toByteArray()
        // The prefix counts body bytes, not characters. "é" is two bytes in UTF-8, so a character
        // count would give a different number.
        assertEquals(bytes.size - 4, DataInputStream(ByteArrayInputStream(bytes)).readInt())
        assertEquals(message, Wire.read(DataInputStream(ByteArrayInputStream(bytes))))

        // Lengths of 0 or above MAX_FRAME are refused outright. A length of 10 with only 2 bytes
        // behind it ends in EOFException.
        assertThrows(IOException::class.java) { Wire.read(frame(0)) }
        assertThrows(IOException::class.java) { Wire.read(frame(Wire.MAX_FRAME + 1)) }
        assertThrows(EOFException::class.java) { Wire.read(frame(10, "{}".toByteArray())) }
    }

    @Test
    fun parseRefusesNonMessagesAndBoundsFields() {
        assertThrows(IOException::class.java) { Message.parse("not json") }
        // JSON without a "t" field is refused.
        assertThrows(IOException::class.java) { Message.parse("""{"v":1}""") }
        // Oversized fields are trimmed rather than refused: the id to 64 characters, the lines to
        // 6, and each line to 300 characters. A box with three numbers is dropped to null.
        val m = Message.parse("""{"t":"show","id":"${"i".repeat(70)}","lines":${(1..8).map { "x".repeat(301) }.map { "\"$it\"" }},"box":[0,0,1]}""")
        assertEquals(64, m.id!!.length)
        assertEquals(6, m.lines!!.size)
        assertEquals(300, m.lines!![0].length)
        assertNull(m.box)
    }

    @Test
    fun orderDropsRepeatsAndOlderGenerationsUntilANewConnection() {
        val order = SubtitleOrder()
        // A ping is accepted without an s, but a show without one is not. A repeated s = 1 and an
        // older generation g = 1 are dropped, while a clear with s = 2 in the current generation
        // passes. newConnection resets both counters, so s = 1 and g = 1 are accepted again.
        assertTrue(order.accepts(Message(t = "ping")))
        assertFalse(order.accepts(Message(t = "show", g = 1)))
        assertTrue(order.accepts(Message(t = "show", s = 1, g = 2)))
        assertFalse(order.accepts(Message(t = "show", s = 1, g = 3)))
        assertTrue(order.accepts(Message(t = "clear", s = 2, g = 2)))
        assertFalse(order.accepts(Message(t = "show", s = 3, g = 1)))
        order.newConnection()
        assertTrue(order.accepts(Message(t = "show", s = 1, g = 1)))
    }
}
