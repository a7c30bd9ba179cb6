/*
 * Runs a foreground service that places a full-screen translucent overlay window and starts a
 * subtitle server, advertising it over DNS-SD. Server callbacks arrive through the Listener
 * methods and are posted to the main looper, where they update the SubtitleView and the shared
 * TVState. onCreate sets pairing and windowManager before addOverlay and startServer, because both
 * read them. While the service lives, the companion's instance lets other code call showTest,
 * setCalibration, forgetPhones and refreshOverlay.
 */
package com.fenraro.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import java.net.URLEncoder

/**
 * Foreground service that keeps the subtitle overlay on screen and runs the
 * subtitle server.
 */
class OverlayService : Service(), SubtitleServer.Listener {

    /**
     * Replaced by forgetPhones; startServer and qrText always read the current object.
     */
    private lateinit var pairing: Pairing
    private lateinit var windowManager: WindowManager
    /**
     * Stays null until overlay permission is granted, so every use goes through ?. and updates
     * made before then are dropped.
     */
    private var view: SubtitleView? = null
    private var server: SubtitleServer? = null
    private var nsd: NsdManager? = null
    private var registration: NsdManager.RegistrationListener? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept as one object so removeCallbacks can cancel a pending test clear, both when a new test
     * line is shown and when a real subtitle arrives.
     */
    private val clearTest = Runnable { view?.clear() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        pairing = Pairing(PrefsStore.pairing(this))
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        startForegroundNotice()
        addOverlay()
        startServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start retries the overlay, which covers permission being granted after onCreate
        // ran.
        if (view == null) addOverlay()
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        server?.stop()
        // Failures are swallowed so teardown still reaches the view removal and state reset.
        registration?.let { runCatching { nsd?.unregisterService(it) } }
        view?.let { runCatching { windowManager.removeView(it) } }
        TVState.update { it.copy(serving = false, phone = null) }
        super.onDestroy()
    }

    private fun addOverlay() {
        // The early return makes repeated calls harmless and skips the window when permission is
        // missing.
        if (!Settings.canDrawOverlays(this) || view != null) return
        // The callback hands the shown generation back to the server, if one is running.
        val v = SubtitleView(this) { gen -> server?.shown(gen) }
        v.calibration = CalibrationStore.load(this)
        // FLAG_NOT_FOCUSABLE leaves key input with the app below. The layout flags let the window
        // cover the whole screen.
        val flags = passThroughFlag() or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }
        windowManager.addView(v, lp)
        view = v
    }

    // On TV the overlay is only made non-modal; elsewhere it ignores touches so
    // input falls through to the app below.
    private fun passThroughFlag(): Int {
        val ui = getSystemService(UI_MODE_SERVICE) as UiModeManager
        val isTV = ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        return if (isTV) WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }

    private fun startServer() {
        val s = SubtitleServer(pairing, { Device.name(this) }, this)
        try {
            s.start()
        } catch (e: Exception) {
            TVState.update { t -> t.copy(serverFailed = true) }
            return
        }
        server = s
        advertise()
        publishCodes()
    }

    private fun advertise() {
        val mgr = getSystemService(NSD_SERVICE) as NsdManager
        val info = NsdServiceInfo().apply {
            serviceName = Device.name(this@OverlayService)
            serviceType = Wire.SERVICE_TYPE
            port = Wire.PORT
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
        }
        // Registration is asynchronous. The listener is kept so the same object can be passed to
        // unregisterService later.
        mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        nsd = mgr
        registration = listener
    }

    private fun publishCodes() {
        // host may be null, and qrText then returns an empty string.
        val host = Device.localAddress()
        TVState.update {
            it.copy(
                serving = true,
                pin = pairing.pin,
                qrText = qrText(host),
                address = host,
                serverFailed = false,
            )
        }
    }

    private fun qrText(host: String?): String {
        if (host == null) return ""
        // URLEncoder uses form encoding, which turns spaces into "+". Replacing them gives percent
        // encoding, so "Living Room" becomes "Living%20Room".
        val name = URLEncoder.encode(Device.name(this), "UTF-8").replace("+", "%20")
        return "gtsub://pair?h=$host&p=${Wire.PORT}&c=${pairing.qrCode}&n=$name"
    }

    // ---- SubtitleServer.Listener ----

    override fun onShow(message: Message) {
        // Posting moves every view and state change onto the main thread, whichever thread the
        // server calls from.
        main.post {
            main.removeCallbacks(clearTest)
            // Missing fields fall back to generation 0, no lines and right-to-left true.
            view?.show(message.g ?: 0, message.lines ?: emptyList(), message.originals, message.box, message.rtl ?: true)
            // Lines ["Hello", "world"] are stored as "Hello world". Null lines store null.
            TVState.update { it.copy(subtitle = message.lines?.joinToString(" ")) }
        }
    }

    override fun onClear() {
        main.post { view?.clear(); TVState.update { it.copy(subtitle = null) } }
    }
    override fun onStyle(style: Style) {
        main.post { view?.style = style }
    }
    override fun onPhone(name: String?) {
        main.post { TVState.update { it.copy(phone = name) } }
    }
    override fun onPaired(name: String?) {
        // Publishes the PIN, QR text and address again from the current pairing.
        main.post { publishCodes() }
    }

    // ---- local control ----

    fun showTest(text: String) {
        // If permission is missing the view stays null and the test line is not shown.
        addOverlay()
        main.removeCallbacks(clearTest)
        view?.show(0, listOf(text), null, null, true)
        // The test line is cleared again after 15 seconds.
        main.postDelayed(clearTest, 15_000)
    }

    fun setCalibration(calibration: Calibration) {
        // Saving means the next addOverlay loads this calibration, and the live view also gets it
        // right away.
        CalibrationStore.save(this, calibration)
        view?.calibration = calibration
    }

    fun forgetPhones() {
        pairing.forgetAll()
        pairing = Pairing(PrefsStore.pairing(this)) // fresh PIN and QR code
        // The old server and its advertisement are removed before startServer creates and
        // advertises new ones on the same Wire.PORT.
        server?.stop(); server = null
        registration?.let { runCatching { nsd?.unregisterService(it) } }
        registration = null
        startServer()
    }

    fun refreshOverlay() = addOverlay()

    private fun startForegroundNotice() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notice_channel), NotificationManager.IMPORTANCE_MIN)
        )
        val n = Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notice_text))
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .build()
        // From API 34 on, startForeground takes a foreground service type, and the special-use
        // type is given here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, n)
        }
    }

    companion object {
        private const val CHANNEL = "overlay"
        /**
         * Set in onCreate and cleared in onDestroy, so callers must check for null.
         */
        var instance: OverlayService? = null
            private set
        fun start(context: Context) {
            // startForegroundService expects the service to call startForeground soon after.
            // onCreate does this first, through startForegroundNotice.
            context.startForegroundService(Intent(context, OverlayService::class.java))
        }
    }
}
