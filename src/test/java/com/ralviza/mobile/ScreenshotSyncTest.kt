package com.ralviza.mobile

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Adds an image to MediaStore as the system's screenshot tool would, and tells its observers. */
internal fun addScreenshot(app: android.content.Context, name: String, bytes: ByteArray, size: Int = bytes.size): Uri {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots")
        put(MediaStore.Images.Media.SIZE, size)
    }
    val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    app.contentResolver.notifyChange(uri, null)
    return uri
}

/** Lets the app's timers and network replies run for [ms] of the main looper's time. */
internal fun runFor(ms: Long) = repeat((ms / 100).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(30)
}

/** Runs the main looper until [condition] holds, for at most 15 s. */
internal fun runUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < end) runFor(100)
}

@RunWith(RobolectricTestRunner::class)
class ScreenshotSyncTest : AppTest() {
    @Test
    fun aNewScreenshotReachesThePcOnceAfterThePhotoPermission() {
        startPc()
        paired()
        click("Screenshot sync: off")
        allowRequestedPermission()
        waitText("Screenshot sync: on")
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 7, 7)
        addScreenshot(app, "Screenshot_20261217.png", png)
        waitFor { runFor(200); pc.receivedFiles().size == 1 }
        assertArrayEquals(png, pc.receivedFiles()[0].readBytes())
        runFor(3000)
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        runFor(4000)
        assertEquals(1, pc.receivedFiles().size)
    }
}
