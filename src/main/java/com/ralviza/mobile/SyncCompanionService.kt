package com.ralviza.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import com.ralviza.mobile.data.Prefs
import com.ralviza.mobile.net.ClipboardSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Background sync: keeps both clipboards in sync while the app is away. */
class SyncCompanionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val prefs by lazy { Prefs(this) }
    private var lastText: String? = null
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { phoneClipboardChanged() }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, notification(this, getString(R.string.channel_sync), "Keeping the clipboards in sync"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        getSystemService(ClipboardManager::class.java)!!.addPrimaryClipChangedListener(clipListener)
        instance = this
        ScreenshotSyncHolder.update(this)
        scope.launch { watchPc() }
    }

    /** The PC's clipboard, put on the phone when auto-copy is on. */
    private suspend fun watchPc() {
        var since = -1L
        while (scope.isActive) {
            val api = prefs.api() ?: return
            try {
                val clip = if (since < 0) api.clipboard() else api.watchClipboard(since) ?: continue
                if (since >= 0 && prefs.autoCopy) {
                    if (clip is ClipboardSnapshot.Text) lastText = clip.text
                    PhoneClipboard.put(this, clip)
                }
                since = clip.seq
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.add("Background sync: ${e.message}")
                delay(5000)
            }
        }
    }

    /** The phone's clipboard changed (told by the clipboard or the accessibility service): send it to the PC. */
    fun phoneClipboardChanged() {
        val text = PhoneClipboard.text(this) ?: return
        if (text == lastText) return
        lastText = text
        val api = prefs.api() ?: return
        scope.launch {
            try { api.sendText(text) } catch (e: Exception) { DebugLog.add("Background sync: ${e.message}") }
        }
    }

    override fun onDestroy() {
        instance = null
        getSystemService(ClipboardManager::class.java)!!.removePrimaryClipChangedListener(clipListener)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        @Volatile var instance: SyncCompanionService? = null

        /** An ongoing notification in the channel R.string.channel_sync. */
        internal fun notification(ctx: Context, title: String, text: String): Notification {
            val channel = NotificationChannel("sync", ctx.getString(R.string.channel_sync), NotificationManager.IMPORTANCE_LOW)
            ctx.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            return Notification.Builder(ctx, "sync").setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title).setContentText(text).setOngoing(true).build()
        }
    }
}
