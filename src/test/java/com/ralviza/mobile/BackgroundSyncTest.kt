package com.ralviza.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest : AppTest() {
    private fun nextActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun fullPageControlsAndTheCompanionKeepingClipboardsInSyncWhileAway() {
        startPc()
        paired()
        clickIcon("Settings")
        click("Send test")
        waitFor { pc.clipboardText == "Test from Phone" || pc.clipboardText?.startsWith("Test from") == true }
        click("Debug log")
        assertEquals(DebugActivity::class.java.name, nextActivity().component!!.className)
        click("App settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().action)
        click("Accessibility settings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().action)

        click("Turn on background sync")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().action)
        click("Allow notifications")
        allowRequestedPermission()
        waitFor { shadowOf(app).peekNextStartedService()?.component?.className == SyncCompanionService::class.java.name }

        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        prefs.autoCopy = true
        val service = Robolectric.buildService(SyncCompanionService::class.java).create().get()
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100) }
        pc.setClipboardText("while away")
        waitFor { phoneClipboard() == "while away" }
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("note", "from the phone, away"))
        waitFor { pc.clipboardText == "from the phone, away" }
        service.onDestroy()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${ClipboardAccessibilityService::class.java.name}")
        click("Turn off background sync")
        waitFor { shadowOf(app).nextStoppedService?.component?.className == SyncCompanionService::class.java.name }
        waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("Accessibility settings")).fetchSemanticsNodes().isEmpty() }
    }
}
