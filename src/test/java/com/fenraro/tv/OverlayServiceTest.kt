/*
 * Robolectric tests that start OverlayService and talk to its real server over sockets through
 * StandInPhone, on Wire.PORT or a second server on the next port. Server work runs on other
 * threads and is posted to the main looper, so results are polled with until and untilTrue rather
 * than read at once. Every phone is kept in a list and closed after each test, together with any
 * extra server and the service.
 */
package com.fenraro.tv

import android.app.Notification
import android.app.NotificationManager
import com.fenraro.tv.phone.StandInPhone
import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/** The service as the system starts it, and the phone's jobs through the stand-in phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayServiceTest {
    private lateinit var controller: ServiceController<OverlayService>
    private val service get() = controller.get()
    private val phones = mutableListOf<StandInPhone>()
    /**
     * A second SubtitleServer, built where a test needs direct access to its Pairing, for example
     * to read the current QR code.
     */
    private var extraServer: SubtitleServer? = null

    private fun start(permission: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(permission)
        controller = Robolectric.buildService(OverlayService::class.java).create()
    }

    @After
    fun stop() {
        phones.forEach { it.close() }
        extraServer?.stop()
        controller.destroy()
    }

    /**
     * The id defaults to "id-" plus the name, so two phones with the same name present the same
     * id, which the reconnect test relies on.
     */
    private fun phone(name: String = "Pixel", id: String = "id-$name", port: Int = Wire.PORT, keepAlive: Boolean = false) =
        StandInPhone(id, name, port = port, keepAlive = keepAlive).also { phones += it }

    private fun paired(name: String = "Pixel") = phone(name).also { assertEquals("ok", it.pair(TVState.snapshot.pin).t) }

    /**
     * Blocks, while idling the main looper, until the phone's reader thread has queued a frame.
     */
    private fun StandInPhone.nextFrame() = until { frames.poll() }

    private fun overlays() = overlays(service)

    private fun ink() = overlays().single().ink()

    @Test
    fun startsForegroundWithOverlayServerAndPin() {
        start()
        val notice = shadowOf(service).lastForegroundNotification
        val channel = service.getSystemService(NotificationManager::class.java).getNotificationChannel(notice.channelId)
        assertEquals(service.getString(R.string.notice_channel), channel.name)
        assertEquals(service.getString(R.string.app_name), notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.notice_text), notice.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1, overlays().size)
        // The server sends hello as soon as a socket connects, before the phone sends anything.
        Socket("127.0.0.1", Wire.PORT).use { assertEquals("hello", Wire.read(DataInputStream(it.getInputStream())).t) }
        assertTrue(TVState.snapshot.serving)
        assertTrue(TVState.snapshot.pin.matches(Regex("\\d{6}")))
    }

    @Test
    fun withoutPermissionNoOverlayIsAttached() {
        start(permission = false)
        assertTrue(overlays().isEmpty())
        assertTrue(TVState.snapshot.serving)
    }

    @Test
    fun pairsWithThePinOnce() {
        start()
        val pin = TVState.snapshot.pin
        val phone = phone("Pixel")
        assertEquals("ok", phone.pair(pin).t)
        // A successful pairing replaces the PIN, so the same PIN offered again by another phone is
        // refused.
        untilTrue { TVState.snapshot.phone == "Pixel" && TVState.snapshot.pin != pin }
        assertEquals("err", phone("Other").pair(pin).t)
    }

    @Test
    fun pairsWithTheQrCodeOnce() {
        start()
        // Built over the service's own preference store, so this Pairing and the extra server
        // share stored phones and expose a QR code the test can read.
        val pairing = Pairing(PrefsStore.pairing(service))
        extraServer = SubtitleServer(pairing, { "TV" }, service, Wire.PORT + 1).apply { start() }
        val code = pairing.qrCode
        assertEquals("ok", phone("Pixel", port = Wire.PORT + 1).pair(code).t)
        untilTrue { TVState.snapshot.phone == "Pixel" }
        assertNotEquals(code, pairing.qrCode)
        // A QR code that has been used is refused with the auth code.
        assertEquals("auth", phone("Other", port = Wire.PORT + 1).pair(code).code)
    }

    @Test
    fun fiveWrongCodesLockPairing() {
        start()
        // Each wrong guess comes from a different phone id, so the count that leads to the lock is
        // not per phone. Once locked, even the right PIN gets "locked".
        repeat(Pairing.MAX_FAILURES) { assertEquals("auth", phone("Guess$it").pair("000000").code) }
        assertEquals("locked", phone("Right").pair(TVState.snapshot.pin).code)
    }

    @Test
    fun pairedPhoneReconnectsWithItsSecretOnly() {
        start()
        val first = paired()
        val secret = first.secret!!
        first.close()
        // A phone with the same id and the saved secret is accepted. An all-zero secret, a
        // different id presenting that secret, or a protocol version of 2 are each refused.
        assertEquals("ok", phone().auth(secret).t)
        assertEquals("auth", phone().auth(ByteArray(32)).code)
        assertEquals("auth", phone("Unknown").auth(secret).code)
        assertEquals("version", phone().auth(secret, version = 2).code)
    }

    @Test
    fun showsAndClearsSubtitles() {
        start()
        val phone = paired()
        phone.show(listOf("Hello", "world"), listOf("Hola", "mundo"), Box(0.1, 0.5, 0.8, 0.1), rtl = false)
        // The reply echoes the generation of the show it answers, and this first show is g = 1.
        assertEquals(Message(t = "shown", g = 1), phone.nextFrame())
        // Lines are joined with a single space for the launcher's last-line text.
        assertEquals("Hello world", TVState.snapshot.subtitle)
        assertTrue(ink() > 0)

        phone.clear()
        untilTrue { TVState.snapshot.subtitle == null }
        assertEquals(0, ink())

        phone.show(listOf("Again"))
        untilTrue { TVState.snapshot.subtitle == "Again" }
        // A show with no lines clears the subtitle just as clear does.
        phone.show(emptyList())
        untilTrue { TVState.snapshot.subtitle == null }
        assertEquals(0, ink())

        phone.show(listOf("Last"))
        untilTrue { TVState.snapshot.subtitle == "Last" }
        // Closing the socket clears both the subtitle and the phone name.
        phone.close()
        untilTrue { TVState.snapshot.subtitle == null && TVState.snapshot.phone == null }
        assertEquals(0, ink())
    }

    @Test
    fun styleReachesTheOverlayClamped() {
        start()
        paired().style(Style(scale = 3.0, mask = Style.Mask.BAND, maskOpacity = 0.4, showsOriginal = true))
        // A scale of 3.0 arrives at the overlay clamped to 2.5, while the other style fields pass
        // through unchanged.
        untilTrue { overlays().single().style == Style(2.5, Style.Mask.BAND, 0.4, true) }
    }

    @Test
    fun pingIsAnsweredAndASilentPhoneIsDropped() {
        start()
        val phone = paired()
        phone.ping(1234)
        assertEquals(Message(t = "pong", ts = 1234), phone.nextFrame())
        // With keepAlive off the phone goes silent after its ping, and the server ends the
        // connection within SILENCE_MS plus a margin.
        assertTrue(phone.awaitEnd(Wire.SILENCE_MS + 3000L))
        untilTrue { TVState.snapshot.phone == null }
    }

    @Test
    fun outOfOrderFramesAreDropped() {
        start()
        val phone = paired()
        phone.send(Message(t = "show", s = 10, g = 5, lines = listOf("new")))
        assertEquals(Message(t = "shown", g = 5), phone.nextFrame())
        // Sequence 9 is below 10 and generation 4 is below 5, so both are dropped even though 11
        // is newer. The ping with s = 12 is answered, proving the two were read, and the subtitle
        // stays "new".
        phone.send(Message(t = "show", s = 9, g = 6, lines = listOf("older sequence")))
        phone.send(Message(t = "show", s = 11, g = 4, lines = listOf("older generation")))
        phone.send(Message(t = "ping", s = 12, ts = 1))
        assertEquals("pong", phone.nextFrame().t)
        assertEquals("new", TVState.snapshot.subtitle)
    }

    @Test
    fun newPhoneSupersedesTheOld() {
        start()
        val first = paired("First")
        untilTrue { TVState.snapshot.phone == "First" }
        paired("Second")
        // Pairing a second phone makes the server close the first connection.
        assertTrue(first.awaitEnd(5000))
        untilTrue { TVState.snapshot.phone == "Second" }
    }
}
