package com.ralviza.mobile

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.ralviza.mobile.data.Prefs
import com.ralviza.mobile.net.Api
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Auto-pushes NEW screenshots to the paired device. Observes MediaStore for added images, then
 * only treats an item as a screenshot when its filename or folder matches a screenshot-ish
 * pattern (Screenshot / Screen shot / ScreenCapture). Requires the full image-read
 * permission — without it we stay off.
 */
class ScreenshotSync(private val context: Context, private val scope: CoroutineScope) {

    /**
     * DATE_ADDED is in seconds, so this is too. Only images added after this object was created
     * are ever considered.
     */
    private val since = System.currentTimeMillis() / 1000
    private var job: Job? = null
    private val seen = LinkedHashSet<Long>()  // recently-pushed media ids, so a screenshot doesn't re-upload

    /**
     * One screenshot can fire several onChange calls. Each one restarts scheduleScan, so a burst
     * collapses into a single pending scan.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = scheduleScan()
        override fun onChange(selfChange: Boolean, uri: Uri?) = scheduleScan()
    }

    fun start() {
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    fun stop() {
        job?.cancel()
        context.contentResolver.unregisterContentObserver(observer)
    }

    // Cancels any pending scan, then tries up to three times (after 500 ms, then 1.5 s each),
    // stopping as soon as a scan reports the change as handled.
    private fun scheduleScan() {
        job?.cancel()
        job = scope.launch {
            repeat(3) { attempt ->
                delay(if (attempt == 0) 500 else 1_500)
                // Attempts run at about 0.5 s, 2 s and 3.5 s after the last change.
                if (scan()) return@launch   // handled (uploaded, already seen, or nothing new) — stop
            }
        }
    }

    /** Returns true when the newest matching item was handled (pushed once, already seen, or
     *  nothing new); false when a matching item isn't readable yet (zero size or no stream)
     *  or the scan failed, so a later attempt retries it. */
    private suspend fun scan(): Boolean {
        val prefs = Prefs(context)
        // When the feature is off, return true so no retry is scheduled.
        if (!prefs.isPaired || !prefs.screenshotSync || !hasFullPermission(context)) return true
        try {
            val resolver = context.contentResolver
            val cols = buildList {
                add(MediaStore.Images.Media._ID); add(MediaStore.Images.Media.DISPLAY_NAME); add(MediaStore.Images.Media.SIZE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.Images.Media.RELATIVE_PATH)
            }.toTypedArray()
            resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
                "${MediaStore.Images.Media.DATE_ADDED} >= ?", arrayOf(since.toString()),
                "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC",
            )?.use { c ->
                var scanned = 0
                // Rows come newest first. At most 25 are examined, and the first match ends the
                // scan.
                while (c.moveToNext() && scanned < 25) {
                    scanned++
                    val id = c.getLong(0)
                    val name = c.getString(1) ?: ""
                    val rel = if (cols.size > 3) c.getString(3) ?: "" else ""
                    // Matches against "rel/name", e.g. "Pictures/Screenshots/Screenshot_1.png".
                    // Before Q, rel is empty, so only the name counts.
                    if (!Regex("screen(?:[ _-]?(?:shot|capture))|screenshot", RegexOption.IGNORE_CASE)
                            .containsMatchIn("$rel/$name")) continue
                    // Already uploaded this one (the next item down is just older history) — done.
                    if (id in seen) return true
                    val size = c.getLong(2)
                    // A zero size usually means the file is still being written, so return false
                    // to let a later attempt retry.
                    if (size <= 0) return false
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    val input = resolver.openInputStream(uri) ?: return false
                    Api(prefs.host!!, prefs.port, prefs.token, prefs.fingerprint)
                        .upload(name.ifBlank { "Screenshot.png" }, size, input, toClipboard = true, contentType = resolver.getType(uri))
                    // The id is marked only after upload returns. If upload throws, the item is
                    // retried.
                    seen += id
                    // LinkedHashSet keeps insertion order, so first() is the oldest id and the set
                    // never exceeds 256.
                    while (seen.size > 256) seen.remove(seen.first())
                    return true  // handled
                }
            }
            return true  // nothing new to push
        } catch (e: SecurityException) {
            prefs.screenshotSync = false  // permission lost; turn the feature off
            return true
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            return false // failed — let the next attempt retry
        }
    }

    companion object {
        /**
         * On API 33 and later, only READ_MEDIA_IMAGES counts, so partial photo access leaves the
         * feature off.
         */
        fun hasFullPermission(context: Context): Boolean {
            val perm = imagePermission()
            return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }

        /** The permission that grants reading every image, which screenshot sync asks for. */
        fun imagePermission() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
