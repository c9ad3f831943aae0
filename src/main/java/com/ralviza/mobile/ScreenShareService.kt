package com.ralviza.mobile

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ralviza.mobile.data.Prefs
import com.ralviza.mobile.net.Api
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shares the screen with the PC: H.264 through ScreenVideo when the PC accepts it, else JPEG frames
 * of a VirtualDisplay, with screenAlive while nothing changes.
 */
class ScreenShareService : Service() {
    /** A failure of the PC (a frame or an alive it can't take) ends the share. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e ->
        DebugLog.add("Screen sharing: ${e.message}")
        stopSelf()
    })
    private var api: Api? = null
    private var projection: MediaProjection? = null
    private var video: ScreenVideo? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var frames: Job? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, SyncCompanionService.notification(this, "Sharing your screen", "RalviZa is sharing the screen with your PC"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val prefs = Prefs(this)
        @Suppress("DEPRECATION") val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val projection = if (!prefs.isPaired || data == null) null else getSystemService(MediaProjectionManager::class.java)!!
            .getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED), data)
        if (projection == null || this.projection != null) {
            if (this.projection == null) stopSelf()
            return START_NOT_STICKY
        }
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopSelf()
        }, Handler(Looper.getMainLooper()))
        val api = prefs.api()!!
        this.projection = projection
        this.api = api
        active.value = true
        scope.launch {
            try {
                val metrics = resources.displayMetrics
                if (api.prepareScreen()) {
                    video = ScreenVideo(projection, metrics, api, scope) { stopSelf() }.also { it.start() }
                } else sendFrames(projection, api)
            } catch (e: Exception) {
                DebugLog.add("Screen sharing: ${e.message}")
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /** JPEG frames of the screen; screenAlive every 2 s while nothing changes. */
    private fun sendFrames(projection: MediaProjection, api: Api) {
        val metrics = resources.displayMetrics
        val scale = minOf(1f, 720f / maxOf(metrics.widthPixels, metrics.heightPixels))
        val width = (metrics.widthPixels * scale).toInt().coerceAtLeast(1)
        val height = (metrics.heightPixels * scale).toInt().coerceAtLeast(1)
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).also { reader = it }
        display = projection.createVirtualDisplay("RalviZa frames", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null)
        frames = scope.launch(Dispatchers.IO) {
            var lastSent = SystemClock.elapsedRealtime()
            while (isActive) {
                val jpeg = reader.acquireLatestImage()?.use { image ->
                    val plane = image.planes[0]
                    val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
                    bitmap.copyPixelsFromBuffer(plane.buffer)
                    ByteArrayOutputStream().also { Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height).compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
                }
                val idle = SystemClock.elapsedRealtime() - lastSent >= 2000
                if (jpeg != null) api.screenFrame(jpeg) else if (idle) api.screenAlive()
                if (jpeg != null || idle) lastSent = SystemClock.elapsedRealtime()
                delay(100)
            }
        }
    }

    override fun onDestroy() {
        video?.stop()
        frames?.cancel()
        display?.release()
        reader?.close()
        projection?.stop()
        scope.cancel()
        api?.let { api -> CoroutineScope(Dispatchers.IO).launch { runCatching { api.stopScreen() } } }
        active.value = false
        super.onDestroy()
    }

    companion object {
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
        private const val NOTIFICATION_ID = 2
        /** Whether the screen is being shared. */
        val active = MutableStateFlow(false)
    }
}
