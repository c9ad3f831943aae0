package com.ralviza.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.provider.MediaStore
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeClipboardTest : AppTest() {
    @Test
    fun pcClipboardShowsCopiesAutoCopiesAndThePhoneClipboardReachesThePc() {
        startPc().setClipboardText("from the pc")
        paired()
        waitText("from the pc")
        click("Copy to phone")
        waitFor { phoneClipboard() == "from the pc" }
        rule.onAllNodes(isToggleable())[0].performClick()
        pc.setClipboardText("next pc text")
        waitFor { phoneClipboard() == "next pc text" }
        rule.onAllNodes(isToggleable())[0].performClick()

        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "from the phone"))
        click("Send clipboard")
        waitFor { pc.clipboardText == "from the phone" }

        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val image = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        app.contentResolver.openOutputStream(image)!!.use { it.write(png) }
        clipboard.setPrimaryClip(ClipData.newUri(app.contentResolver, "photo", image))
        click("Send clipboard")
        waitFor { pc.clipboardImage?.contentEquals(png) == true }

        clipboard.clearPrimaryClip()
        click("Send clipboard")
        waitToast("The phone clipboard is empty")
    }
}
