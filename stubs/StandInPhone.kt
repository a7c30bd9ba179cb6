// Stand-in for the phone app (outside code that cannot be had here): a plain client that speaks
// the TV's protocol over a real socket with the project's own Wire, Message and Crypto, for the
// tests and for trying the TV by hand. It connects only to the host it is given (127.0.0.1 by
// default), never to an address read from the QR text.
package com.fenraro.tv.phone

import com.fenraro.tv.Box
import com.fenraro.tv.Crypto
import com.fenraro.tv.Message
import com.fenraro.tv.Style
import com.fenraro.tv.Wire
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class StandInPhone(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Stand-in phone",
    host: String = "127.0.0.1",
    port: Int = Wire.PORT,
    private val keepAlive: Boolean = true,
    private val report: (Message) -> Unit = {},
) : Closeable {
    private val socket = Socket(host, port)
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    private val ended = CountDownLatch(1)
    private var sequence = 0
    private var generation = 0
    @Volatile private var lastSent = System.currentTimeMillis()

    /** Every frame the TV sent after the handshake, in order. */
    val frames = LinkedBlockingQueue<Message>()
    val hello: Message = receive()
    private val nonce: ByteArray = Base64.getDecoder().decode(hello.nonce)

    /** The shared secret, once pairing succeeded. */
    var secret: ByteArray? = null
        private set

    fun pair(code: String, version: Int = Wire.VERSION): Message {
        val reply = handshake("pair", version, Crypto.pairingProof(code, nonce, id))
        if (reply.t == "ok") secret = Crypto.sharedSecret(code, nonce, id)
        return reply
    }

    fun auth(secret: ByteArray, version: Int = Wire.VERSION): Message =
        handshake("auth", version, Crypto.authProof(secret, nonce, id))

    fun show(lines: List<String>, originals: List<String>? = null, box: Box? = null, rtl: Boolean? = null) =
        send(Message(t = "show", g = ++generation, lines = lines, originals = originals, box = box, rtl = rtl))

    fun clear() = send(Message(t = "clear", g = generation))

    fun style(style: Style) = send(Message(t = "style", g = generation, style = style))

    fun ping(ts: Long = System.currentTimeMillis()) = send(Message(t = "ping", g = generation, ts = ts))

    /** Sends a frame, adding a rising s where it has none. */
    @Synchronized
    fun send(message: Message) {
        val s = message.s ?: ++sequence
        sequence = maxOf(sequence, s)
        Wire.write(output, message.copy(s = s))
        lastSent = System.currentTimeMillis()
    }

    /** True once the TV has closed the connection. */
    fun awaitEnd(timeoutMs: Long): Boolean = ended.await(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = socket.close()

    private fun receive(): Message = Wire.read(input).also(report)

    private fun handshake(kind: String, version: Int, mac: ByteArray): Message {
        Wire.write(output, Message(t = kind, v = version, id = id, name = name, mac = Base64.getEncoder().encodeToString(mac)))
        val reply = receive()
        if (reply.t == "ok") session()
        return reply
    }

    private fun session() {
        thread("phone-read") {
            try {
                while (true) frames.add(receive())
            } catch (e: IOException) {
                ended.countDown()
            }
        }
        if (keepAlive) thread("phone-ping") {
            // Pings well before the TV's 7 s read timeout would drop a phone that has nothing to show.
            while (ended.count > 0) {
                ended.await(1, TimeUnit.SECONDS)
                if (ended.count > 0 && System.currentTimeMillis() - lastSent > Wire.SILENCE_MS / 2) {
                    runCatching { ping() }
                }
            }
        }
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true; start() }
}

/**
 * By hand: `[--host=H] [--port=P] [--file=F] [CODE]`. With a code it pairs and saves its id and
 * secret to F; without one it reconnects with the saved ones. Then each line read is shown, an
 * empty line clears, and a line starting with `{` is sent as that JSON frame.
 */
fun main(args: Array<String>) {
    val options = args.filter { it.startsWith("--") }.associate { it.substringBefore("=") to it.substringAfter("=") }
    val code = args.firstOrNull { !it.startsWith("--") }
    val file = File(options["--file"] ?: "target/stand-in-phone.properties")
    val saved = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }
    if (code == null && saved.getProperty("secret") == null) {
        System.err.println("No saved pairing in $file: give the TV's PIN or QR code to pair.")
        return
    }
    val phone = StandInPhone(
        id = saved.getProperty("id") ?: UUID.randomUUID().toString(),
        host = options["--host"] ?: "127.0.0.1",
        port = options["--port"]?.toInt() ?: Wire.PORT,
        report = { println("< ${it.toJson()}") },
    )
    val reply = if (code != null) phone.pair(code) else phone.auth(Base64.getDecoder().decode(saved.getProperty("secret")))
    if (reply.t != "ok") return phone.close()
    phone.secret?.let {
        saved.setProperty("id", phone.id)
        saved.setProperty("secret", Base64.getEncoder().encodeToString(it))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { out -> saved.store(out, "stand-in phone pairing") }
    }
    println("Connected to ${phone.hello.name}. Type a line to show it, an empty line to clear, Ctrl-D to leave.")
    try {
        generateSequence(::readLine).forEach { line ->
            when {
                line.isEmpty() -> phone.clear()
                line.startsWith("{") -> phone.send(Message.parse(line))
                else -> phone.show(listOf(line))
            }
        }
    } catch (e: IOException) {
        println("Disconnected: ${e.message}")
    }
    phone.close()
}
