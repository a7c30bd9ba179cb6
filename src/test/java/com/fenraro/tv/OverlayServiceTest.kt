package com.fenraro.tv

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.WindowManager
import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private var controller: ServiceController<OverlayService>? = null

    @After
    fun destroy() {
        controller?.destroy()
    }

    private fun overlays(context: Context) =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<SubtitleView>()

    @Test
    fun startsForegroundWithOverlayServerAndPin() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(OverlayService::class.java).create().also { controller = it }.get()

        val notice = shadowOf(service).lastForegroundNotification
        val channel = service.getSystemService(NotificationManager::class.java).getNotificationChannel(notice.channelId)
        assertEquals(service.getString(R.string.notice_channel), channel.name)
        assertEquals(service.getString(R.string.app_name), notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.notice_text), notice.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1, overlays(service).size)
        Socket("127.0.0.1", Wire.PORT).use { assertEquals("hello", Wire.read(DataInputStream(it.getInputStream())).t) }
        assertTrue(TVState.snapshot.serving)
        assertTrue(TVState.snapshot.pin.matches(Regex("\\d{6}")))
    }

    @Test
    fun withoutPermissionNoOverlayIsAttached() {
        ShadowSettings.setCanDrawOverlays(false)
        val service = Robolectric.buildService(OverlayService::class.java).create().also { controller = it }.get()

        assertTrue(overlays(service).isEmpty())
        assertTrue(TVState.snapshot.serving)
    }
}
