package com.fenraro.tv

// Drops messages that arrive out of order: a newer sequence wins, and an
// older generation is rejected. Messages without a sequence pass only as pings.
// A new connection resets both counters.
class SubtitleOrder {
    private var lastSequence = 0
    private var generation = 0

    fun newConnection() {
        lastSequence = 0
        generation = 0
    }

    fun accepts(message: Message): Boolean {
        val s = message.s ?: return message.t == "ping"
        // Sequences must strictly increase, so a repeated sequence is dropped.
        if (s <= lastSequence) return false
        lastSequence = s
        // An equal generation passes, and a higher one becomes the new floor.
        message.g?.let { g ->
            if (g < generation) return false
            generation = g
        }
        return true
    }
}
