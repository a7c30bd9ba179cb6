/*
 * Builds the launcher screen in code, starts OverlayService and redraws whenever TVState hands the
 * render listener a new snapshot. The listener is registered at the end of onCreate and removed in
 * onDestroy. show maps each snapshot, together with the overlay permission read at that moment,
 * onto the views, and only re-encodes the QR bitmap when the text changes. The calibration buttons
 * replace the local Calibration, push it to the running service if there is one and relabel the
 * value. onResume asks the service to refresh its overlay and redraws, because a permission change
 * made in Settings never passes through TVState.
 */
package com.fenraro.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Launcher screen: starts OverlayService and shows its state (status, codes, address, phone, last
 * line), with the overlay permission, calibration, test line and forget controls.
 */
class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var allowOverlay: Button
    private lateinit var permissionHidden: TextView
    private lateinit var qrImage: ImageView
    private lateinit var scan: TextView
    private lateinit var pin: TextView
    private lateinit var address: TextView
    private lateinit var phone: TextView
    private lateinit var line: TextView
    private lateinit var calibrationValue: TextView
    private lateinit var calibration: Calibration
    private var qrText: String? = null
    /**
     * Held in one field so onDestroy hands stopObserving the very function object that onCreate
     * passed to observe.
     */
    private val render: (TVState.Snapshot) -> Unit = { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before the buttons exist, because showCalibration below reads it and a lateinit
        // read before assignment throws.
        calibration = CalibrationStore.load(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
        }
        // Each helper creates a view and appends it to its parent, which is root unless one is
        // given, so the order of the calls below is the top-to-bottom order on screen.
        fun text(size: Float = 18f, parent: LinearLayout = root) =
            TextView(this).apply { textSize = size }.also { parent.addView(it) }
        fun button(label: Int, parent: LinearLayout = root, action: () -> Unit) =
            Button(this).apply { setText(label); setOnClickListener { action() } }.also { parent.addView(it) }
        // A LinearLayout's default orientation is horizontal, so a row lays its buttons side by
        // side.
        fun row() = LinearLayout(this).also { root.addView(it) }

        text(32f).setText(R.string.app_name)
        text().setText(R.string.tagline)
        status = text(22f)
        allowOverlay = button(R.string.allow_overlay) { askForOverlay() }
        // Starts hidden and is made visible only by askForOverlay. show hides it again once
        // permission is granted but never shows it.
        permissionHidden = text().apply { setText(R.string.permission_hidden); visibility = View.GONE }
        // Fixed at QR_SIZE pixels square, the same size qrBitmap encodes, so the bitmap is drawn
        // without scaling.
        qrImage = ImageView(this).also { root.addView(it, LinearLayout.LayoutParams(QR_SIZE, QR_SIZE)) }
        scan = text().apply { setText(R.string.scan) }
        pin = text(24f)
        address = text()
        phone = text()
        line = text(20f)
        text().setText(R.string.calibration)
        val steps = row()
        // Each click moves by one step of 0.01. Bigger and smaller change overscan, up lowers
        // offsetY and down raises it. The bounds come from Calibration: the tests expect 0.10
        // overscan and 0.30 offset at most.
        button(R.string.bigger, steps) { calibrate(calibration.withOverscan(OVERSCAN_STEP)) }
        button(R.string.smaller, steps) { calibrate(calibration.withOverscan(-OVERSCAN_STEP)) }
        button(R.string.up, steps) { calibrate(calibration.withOffset(-OFFSET_STEP)) }
        button(R.string.down, steps) { calibrate(calibration.withOffset(OFFSET_STEP)) }
        calibrationValue = text(parent = steps)
        val test = row()
        // Both controls go through the service's instance, so a click does nothing while no
        // instance exists.
        button(R.string.test, test) { OverlayService.instance?.showTest(getString(R.string.test_line)) }
        text(parent = test).setText(R.string.test_hint)
        button(R.string.forget) { OverlayService.instance?.forgetPhones() }
        setContentView(ScrollView(this).apply { addView(root) })

        // The label is set before the service starts and before the observer is added, so the
        // screen shows the loaded calibration straight away.
        showCalibration()
        OverlayService.start(this)
        TVState.observe(render)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the permission screen: add the overlay if it was granted.
        OverlayService.instance?.refreshOverlay()
        // Redrawn here and not only on TVState updates, since the permission can change while
        // Settings is in front without TVState changing.
        show(TVState.snapshot)
    }

    override fun onDestroy() {
        TVState.stopObserving(render)
        super.onDestroy()
    }

    private fun show(s: TVState.Snapshot) {
        // Read fresh on every redraw rather than cached, so a grant made in Settings shows up at
        // the next snapshot or resume.
        val permitted = Settings.canDrawOverlays(this)
        // The order sets precedence: a server failure outranks a missing permission, which
        // outranks serving. For example, serving=true without permission still reads as
        // needs-permission.
        status.setText(
            when {
                s.serverFailed -> R.string.status_failed
                !permitted -> R.string.status_needs_permission
                s.serving -> R.string.status_ready
                else -> R.string.status_starting
            }
        )
        allowOverlay.visibility = if (permitted) View.GONE else View.VISIBLE
        if (permitted) permissionHidden.visibility = View.GONE
        // qrText starts null, so the first snapshot always sets the image. After that, encoding
        // happens only when the text differs from the last one shown.
        if (s.qrText != qrText) {
            qrText = s.qrText
            // Empty text gives a null bitmap, which clears any earlier code from the image.
            qrImage.setImageBitmap(s.qrText.takeIf { it.isNotEmpty() }?.let(::qrBitmap))
        }
        qrImage.visibility = if (s.qrText.isEmpty()) View.GONE else View.VISIBLE
        scan.visibility = qrImage.visibility
        pin.text = getString(R.string.or_code, s.pin)
        // A null address shows the no_network text instead of an address line.
        address.text = s.address?.let { getString(R.string.address, it) } ?: getString(R.string.no_network)
        phone.text = s.phone?.let { getString(R.string.phone_connected, it) } ?: getString(R.string.phone_none)
        line.text = s.subtitle.orEmpty()
    }

    private fun askForOverlay() {
        try {
            // The package: URI targets this app's own entry on the overlay permission screen.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        } catch (e: ActivityNotFoundException) {
            // Some TVs hide this settings screen.
            permissionHidden.visibility = View.VISIBLE
        }
    }

    /**
     * The local value updates even with no running service, so the label and the next step carry
     * on from it.
     */
    private fun calibrate(next: Calibration) {
        calibration = next
        OverlayService.instance?.setCalibration(next)
        showCalibration()
    }

    private fun showCalibration() {
        // Shown as whole percentages. For example, overscan 0.01 and offsetY 0.3 read as 1 and 30.
        calibrationValue.text = getString(
            R.string.calibration_value,
            Math.round(calibration.overscan * 100).toInt(),
            Math.round(calibration.offsetY * 100).toInt(),
        )
    }

    /**
     * ZXing's matrix is read row-major into the pixel array that createBitmap expects: index i
     * maps to x = i % width and y = i / width. With width 320, index 321 is (1, 1).
     */
    private fun qrBitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Both steps are one percent of the screen per click.
     */
    private companion object {
        const val QR_SIZE = 320
        const val OVERSCAN_STEP = 0.01
        const val OFFSET_STEP = 0.01
    }
}
