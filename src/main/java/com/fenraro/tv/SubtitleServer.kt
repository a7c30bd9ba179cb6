package com.fenraro.tv

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The TV-side listener: the phone dials in, everything lives on one
 * socket ([Wire] frames, base64 for the nonce and mac).
 *
 * One phone is connected at a time (a new connection supersedes the old
 * one — whoever reconnects is the active phone).
 *
 * Threading: the accept loop and reads run on one thread each; writes go
 * through a single writer so the reader never blocks on the socket. Reads
 * time out after 7 s, and a timeout drops the connection.
 */
class SubtitleServer(
    private val pairing: Pairing,
    private val tvName: () -> String,
    private val listener: Listener,
    private val port: Int = Wire.PORT,
) {
    interface Listener {
        /** Name of the connected phone, or null when it disconnects. */
        fun onPhone(name: String?)
        /** Called after a phone has paired successfully. */
        fun onPaired(name: String?)
        fun onShow(message: Message)
        fun onStyle(style: Style)
        fun onClear()
    }

    @Volatile
    var isRunning = false
        private set

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null

    @Volatile
    private var active: Connection? = null

    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "gtsub-write").apply { isDaemon = true }
    }

    fun start() {
        if (isRunning) return
        val socket = ServerSocket().apply {
            // Must be set before bind; it lets a restart rebind the port while the previous socket
            // lingers.
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        serverSocket = socket
        // Set before the accept thread starts, or its loop would exit at once.
        isRunning = true
        acceptThread = Thread({ acceptLoop(socket) }, "gtsub-accept").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // Cleared first so the loops stop; closing the server socket makes accept throw and
        // return.
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: IOException) {
        }
        serverSocket = null
        // A socket closed under a blocked accept is released only when that thread wakes, so a
        // restart waits for it before binding the port again.
        acceptThread?.join()
        // The closed session's own reader then clears the screen and reports the disconnect.
        active?.close()
    }

    /** Acknowledges that the frame with this generation is on screen. */
    fun shown(generation: Int) {
        active?.send(Message(t = "shown", g = generation))
    }

    private fun acceptLoop(server: ServerSocket) {
        while (isRunning) {
            val client = try {
                server.accept()
            } catch (e: IOException) {
                return // server closed by stop()
            }
            // Each phone is read on its own thread, so a new phone can connect and supersede one
            // still being read.
            Thread({ Connection(client).run() }, "gtsub-phone").apply {
                isDaemon = true
                start()
            }
        }
    }

    private inner class Connection(private val socket: Socket) {
        private val order = SubtitleOrder()
        private lateinit var output: DataOutputStream

        fun run() {
            try {
                socket.tcpNoDelay = true
                // Applies to the handshake too, so the phone must send some frame at least every 7
                // s or the session ends.
                socket.soTimeout = Wire.SILENCE_MS
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

                val phone = handshake(input) ?: return // refused
                // New phone supersedes the old one.
                active?.takeIf { it !== this }?.close()
                active = this
                order.newConnection()
                listener.onPhone(phone)
                while (isRunning) {
                    val message = Wire.read(input)
                    handle(message)
                }
            } catch (e: IOException) {
                // Disconnect or read timeout — both end the session quietly.
            } finally {
                close()
                // Only the connection that is still active clears the screen and reports the
                // disconnect; a superseded one ends without touching the newer phone's state.
                if (active == this) {
                    active = null
                    // Clear first so no stale subtitle stays up after the
                    // phone is gone.
                    listener.onClear()
                    listener.onPhone(null)
                }
            }
        }

        /** Returns the phone name on success, null when refused. */
        private fun handshake(input: DataInputStream): String? {
            // A fresh nonce for every connection; the reply is checked against this one only.
            val nonce = pairing.newNonce()
            send(
                Message(
                    t = "hello",
                    v = Wire.VERSION,
                    id = pairing.tvId,
                    name = tvName(),
                    nonce = encode(nonce),
                )
            )

            val reply = Wire.read(input)
            // The version is checked before anything else, so an unsupported phone gets "version"
            // rather than "auth".
            if (reply.v != Wire.VERSION) return refuse("version")
            // A missing or empty phone id is refused as an auth failure.
            val phoneId = reply.id?.takeIf { it.isNotEmpty() } ?: return refuse("auth")
            // Malformed base64 becomes a null mac rather than an exception; pair and authenticate
            // then get null.
            val mac = reply.mac?.let { decode(it) }
            val phoneName = reply.name ?: "iPhone"

            when (reply.t) {
                "auth" -> if (!pairing.authenticate(phoneId, mac, nonce)) return refuse("auth")
                "pair" -> when (pairing.pair(phoneId, phoneName, mac, nonce)) {
                    is Pairing.Result.Paired -> listener.onPaired(phoneName)
                    Pairing.Result.Refused -> return refuse("auth")
                    Pairing.Result.Locked -> return refuse("locked")
                }
                else -> return refuse("auth")
            }
            // "ok" is sent only after auth or pairing succeeded; every other path has already
            // returned through refuse.
            send(Message(t = "ok", id = pairing.tvId, name = tvName()))
            return phoneName
        }

        private fun handle(message: Message) {
            // Frames the order tracker rejects are dropped before dispatch, pings included, so no
            // pong goes back for them.
            if (!order.accepts(message)) return
            when (message.t) {
                "ping" -> send(Message(t = "pong", ts = message.ts))
                "show" -> {
                    if (message.lines.isNullOrEmpty()) listener.onClear()
                    else listener.onShow(message)
                }
                "clear" -> listener.onClear()
                "style" -> message.style?.let { listener.onStyle(it) }
                else -> {} // unknown types are ignored
            }
        }

        private fun refuse(code: String): String? {
            // Written at once: the socket is closed as soon as the handshake returns.
            Wire.write(output, Message(t = "err", code = code))
            // Returns null so handshake can end with "return refuse(...)".
            return null
        }

        fun send(message: Message) {
            // Every write from every connection runs on the one writer thread, so frames never
            // interleave on a socket and the reader thread never blocks on a slow write.
            writer.execute {
                try {
                    Wire.write(output, message)
                } catch (e: IOException) {
                    // Closing the socket makes the reader's next read throw, which runs its
                    // finally block and ends the session.
                    close() // the reader loop will see the dead socket next
                }
            }
        }

        fun close() {
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }
    }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String): ByteArray? = try {
        Base64.getDecoder().decode(text)
    } catch (e: IllegalArgumentException) {
        null
    }
}
