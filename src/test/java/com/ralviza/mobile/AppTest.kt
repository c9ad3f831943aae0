package com.ralviza.mobile

import android.app.Application
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ralviza.mobile.data.Prefs
import com.ralviza.mobile.net.Api
import com.ralviza.mobile.net.pair as pairPinned
import com.ralviza.stubs.PcStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Pairs through the app's own pairing request, as a finished pairing leaves it. */
internal fun pairDirectly(pc: PcStandIn, prefs: Prefs) {
    val reply = runBlocking { Api.pairPinned("127.0.0.1", pc.port, pc.fingerprint, pc.code, "Phone", "") }
    prefs.apply { host = "127.0.0.1"; port = pc.port; token = reply.getString("token"); fingerprint = pc.fingerprint; pcName = pc.name }
}

/** Runs the app as a user does, against the PC stand-in on loopback. */
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = Prefs(app)
    private val started = mutableListOf<AutoCloseable>()
    lateinit var pc: PcStandIn

    fun startPc(discovery: Boolean = false, h264: Boolean = false): PcStandIn {
        System.setProperty("ralviza.discovery.host", "127.0.0.1")
        pc = PcStandIn(port = 0, discovery = discovery, h264 = h264).start()
        started += pc
        return pc
    }

    fun activity(): MainActivity = rule.activity

    /** Pairs through the app's own request and shows what a finished pairing shows. */
    fun paired() {
        pairDirectly(pc, prefs)
        rule.runOnUiThread { activity().vm.refreshFromPrefs(); activity().vm.startWatching() }
        waitText("Copy to phone")
    }

    fun click(text: String) = rule.onNode(hasText(text)).run { runCatching { performScrollTo() }; performSemanticsAction(SemanticsActions.OnClick) }

    fun clickIcon(description: String) = rule.onNode(hasContentDescription(description)).performClick()

    fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) = try {
        rule.waitUntil(timeout) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("Timed out; the app's log ends: ${DebugLog.lines().takeLast(4)}", e)
    }

    fun waitText(text: String) = waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private val logMark = DebugLog.lines().size

    fun waitToast(text: String) = waitFor { DebugLog.lines().drop(logMark).any { text in it } }

    /** The user allows the permission that the app asked for. */
    fun allowRequestedPermission() {
        val request = shadowOf(activity()).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    fun phoneClipboard(): String? = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    @After
    fun stopAll() = started.reversed().forEach { runCatching { it.close() } }
}
