package com.fenraro.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Runs the main looper until [read] gives a value, as the app's posts from its threads need. */
fun <T> until(read: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun untilTrue(condition: () -> Boolean) = until { condition().takeIf { it } }

fun overlays(context: Context): List<SubtitleView> =
    Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<SubtitleView>()

/** How many pixels the view draws (needs native graphics). */
fun SubtitleView.ink(): Int {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    return pixels.count { it != 0 }
}
