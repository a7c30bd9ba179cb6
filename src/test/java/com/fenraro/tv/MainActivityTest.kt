/*
 * Robolectric tests that launch MainActivity the way the launcher does and then build the
 * OverlayService it started from the intent it sent. Views are found by walking the decor view
 * tree and matching visible text, so assertions follow what a viewer would see rather than field
 * values. Native graphics mode lets the overlay's drawn pixels be counted.
 */
package com.fenraro.tv

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.fenraro.tv.phone.StandInPhone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/** The launcher screen, launched as the launcher does, with the service it starts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var service: ServiceController<OverlayService>
    private val activity get() = screen.get()

    /**
     * The permission is set before setup because onCreate's first redraw already reads it. The
     * service is built from nextStartedService so it receives the activity's own intent. The main
     * looper is then idled so posted work settles before assertions.
     */
    private fun launch(permission: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(permission)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        service = Robolectric.buildService(OverlayService::class.java, shadowOf(activity).nextStartedService).create()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Both are destroyed after each test so no observer or running service is left behind for the
     * next one.
     */
    @After
    fun close() {
        screen.destroy()
        service.destroy()
    }

    /**
     * Depth-first list of the view and all of its descendants, with the group itself first.
     */
    private fun views(group: View = activity.window.decorView): List<View> =
        listOf(group) + ((group as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown is true only when the view and every ancestor are visible, so text sitting under a
     * GONE view does not count.
     */
    private fun shown(text: String) = views().any { it is TextView && it.isShown && it.text.toString() == text }

    /**
     * single fails if no button, or more than one, carries the label.
     */
    private fun click(label: Int) = views().filterIsInstance<Button>().single { it.text == activity.getString(label) }.performClick()

    private fun string(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Test
    fun showsReadyWithPinAndNoPhone() {
        launch()
        assertTrue(shown(string(R.string.status_ready)))
        assertTrue(shown(string(R.string.or_code, TVState.snapshot.pin)))
        assertTrue(shown(string(R.string.phone_none)))
        // No network address is available here, so the address line shows the no_network text.
        assertTrue(shown(string(R.string.no_network)))
        assertTrue(!shown(string(R.string.allow_overlay)))
    }

    @Test
    fun asksForOverlayPermissionAndAddsTheOverlayOnReturn() {
        launch(permission = false)
        assertTrue(shown(string(R.string.status_needs_permission)))
        click(R.string.allow_overlay)
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals("package:com.fenraro.tv", asked.dataString)

        // From here, starting an activity with no resolving target throws
        // ActivityNotFoundException, which drives askForOverlay into its hidden-screen branch.
        shadowOf(activity.application).checkActivities(true)
        click(R.string.allow_overlay)
        assertTrue(shown(string(R.string.permission_hidden)))

        ShadowSettings.setCanDrawOverlays(true)
        // Pause and resume run onResume, which calls refreshOverlay now that the permission is
        // granted.
        screen.pause().resume()
        assertEquals(1, overlays(activity).size)
        assertTrue(shown(string(R.string.status_ready)))
    }

    @Test
    fun qrTextGivesAnImage() {
        launch()
        val image = views().filterIsInstance<ImageView>().single()
        assertTrue(!image.isShown)
        // The QR image is shown only after TVState carries non-empty QR text and the observer
        // redraws.
        TVState.update { it.copy(qrText = "gtsub://pair?h=127.0.0.1&p=47810&c=0123&n=TV") }
        assertTrue(image.isShown)
        assertNotNull(image.drawable)
    }

    @Test
    fun calibrationStepsAreSavedAppliedAndBounded() {
        launch()
        // One click stores and applies 0.01, which the label shows as 1 and 0.
        click(R.string.bigger)
        assertEquals(0.01, CalibrationStore.load(activity).overscan, 1e-6)
        assertEquals(0.01, overlays(activity).single().calibration.overscan, 1e-6)
        assertTrue(shown(string(R.string.calibration_value, 1, 0)))
        // In total 21 bigger clicks (0.21) and 40 down clicks (0.40) are made, yet the result is
        // 0.10 and 0.30, so the steps stop at those bounds.
        repeat(20) { click(R.string.bigger) }
        repeat(40) { click(R.string.down) }
        assertEquals(Calibration(0.10, 0.30), overlays(activity).single().calibration)

        // A service built without the activity's intent still loads the saved offset, so
        // calibration outlives the service.
        service.destroy()
        // last() picks the overlay that the newly created service added.
        service = Robolectric.buildService(OverlayService::class.java).create()
        assertEquals(0.30, overlays(activity).last().calibration.offsetY, 1e-6)
    }

    @Test
    fun testLineShowsForFifteenSeconds() {
        launch()
        val overlay = overlays(activity).single()
        click(R.string.test)
        assertTrue(overlay.ink() > 0)
        // Advancing the main looper 15 seconds leaves the overlay with no drawn pixels.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0, overlay.ink())
    }

    @Test
    fun namesThePhoneAndItsLineUntilPhonesAreForgotten() {
        launch()
        StandInPhone(name = "Pixel", keepAlive = false).use { phone ->
            assertEquals("ok", phone.pair(TVState.snapshot.pin).t)
            phone.show(listOf("Hello"))
            // Polled, because the phone's frames are handled off the main thread and only reach
            // the views after being posted back.
            untilTrue { shown(string(R.string.phone_connected, "Pixel")) && shown("Hello") }
            val pin = TVState.snapshot.pin
            // Forgetting drops the connected phone and issues a new PIN, which the screen then
            // shows.
            click(R.string.forget)
            untilTrue { shown(string(R.string.phone_none)) }
            assertNotEquals(pin, TVState.snapshot.pin)
            assertTrue(shown(string(R.string.or_code, TVState.snapshot.pin)))
        }
    }
}
