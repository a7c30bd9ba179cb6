package com.fenraro.tv

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Framing for messages between the two ends: each frame is a length prefix
 * followed by the message as UTF-8 JSON.
 */
object Wire {
    const val VERSION = 1

    /** DNS-SD service type. */
    const val SERVICE_TYPE = "_gtsub._tcp."

    const val PORT = 47810

    const val SILENCE_MS = 7000

    /** Largest accepted frame body, in bytes. */
    const val MAX_FRAME = 16 * 1024

    /**
     * Reads one frame: a big-endian length, then that many bytes of UTF-8 JSON.
     * Blocks until the whole frame has arrived.
     */
    @Throws(IOException::class)
    fun read(input: DataInputStream): Message {
        val length = input.readInt()
        // Zero, negative and oversized lengths are refused before the buffer is allocated, so a
        // corrupt prefix cannot request a huge array.
        if (length !in 1..MAX_FRAME) {
            throw IOException("frame size $length")
        }
        val raw = ByteArray(length)
        // A stream that ends mid-frame throws EOFException instead of returning a short read.
        input.readFully(raw)
        return Message.parse(raw.toString(Charsets.UTF_8))
    }

    /** Writes one frame; locks the stream so frames from different threads don't interleave. */
    @Throws(IOException::class)
    fun write(output: DataOutputStream, message: Message) {
        // The prefix counts UTF-8 bytes, not characters: "é" is one character but two bytes.
        val raw = message.toJson().toByteArray(Charsets.UTF_8)
        synchronized(output) {
            output.writeInt(raw.size)
            output.write(raw)
            output.flush()
        }
    }
}
