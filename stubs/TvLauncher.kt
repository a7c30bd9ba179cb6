// Stand-in for the Android TV that runs the app (no device exists here): Robolectric is the host.
// Not a test: Surefire's default run skips it; `mvn -q test -Dtest=TvLauncher` starts the TV.
// It launches MainActivity as the launcher would, creates OverlayService from the intent that the
// activity started, grants overlay permission as a user would in the settings (not with
// -Dtv.grant=false) and resumes the activity, then runs the main looper in real time for
// -Dtv.minutes (5 by default), printing the screen's text each time it changes.
package com.fenraro.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class TvLauncher {
    @Test
    fun run() {
        ShadowSettings.setCanDrawOverlays(false)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(screen.get()).nextStartedService).create()
        if (System.getProperty("tv.grant", "true").toBoolean()) {
            ShadowSettings.setCanDrawOverlays(true)
            screen.pause().resume()
        }
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + (System.getProperty("tv.minutes", "5").toDouble() * 60_000).toLong()
        var clock = System.currentTimeMillis()
        var printed = ""
        while (clock < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - clock))
            clock = now
            val text = texts(screen.get().window.decorView).joinToString("\n  ", "TV screen:\n  ") +
                "\n  QR text: " + TVState.snapshot.qrText.ifEmpty { "(none)" }
            if (text != printed) println(text)
            printed = text
        }
        screen.pause().stop().destroy()
        service.destroy()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || view is Button -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
