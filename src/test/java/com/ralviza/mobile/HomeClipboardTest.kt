package com.ralviza.mobile

import android.content.ClipData
import android.content.ClipboardManager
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

        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "from the phone"))
        click("Send clipboard")
        waitFor { pc.clipboardText == "from the phone" }

        clipboard.clearPrimaryClip()
        click("Send clipboard")
        waitToast("The phone clipboard is empty")
    }
}
