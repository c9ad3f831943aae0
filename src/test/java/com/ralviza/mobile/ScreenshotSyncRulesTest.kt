package com.ralviza.mobile

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.ralviza.mobile.data.Prefs
import com.ralviza.stubs.PcStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenshotSyncRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pc = PcStandIn(port = 0, discovery = false).start()
    private val prefs = Prefs(app)
    private val sync = ScreenshotSync(app, CoroutineScope(Dispatchers.Main))

    /** A media provider that refuses its reader, as the platform's does once the photo permission is gone. */
    class RefusingMediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = throw SecurityException("Permission Denial")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun pairedWithScreenshotSyncOn() {
        pairDirectly(pc, prefs)
        prefs.screenshotSync = true
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        sync.start()
    }

    @After
    fun stop() {
        sync.stop()
        pc.stop()
    }

    @Test
    fun aScreenshotStillBeingWrittenIsTriedAgain() {
        val uri = addScreenshot(app, "Screenshot_1.png", ByteArray(300) { 1 }, size = 0)
        runFor(800)
        assertEquals(0, pc.receivedFiles().size)
        app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.SIZE, 300) }, null, null)
        runUntil { pc.receivedFiles().isNotEmpty() }
        assertEquals(300L, pc.receivedFiles().single().length())
    }

    @Test
    fun aLostPermissionTurnsTheFeatureOff() {
        Robolectric.setupContentProvider(RefusingMediaProvider::class.java, MediaStore.AUTHORITY)
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        runUntil { !prefs.screenshotSync }
        assertFalse(prefs.screenshotSync)
    }
}
