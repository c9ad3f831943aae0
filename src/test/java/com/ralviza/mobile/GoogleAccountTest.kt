package com.ralviza.mobile

import android.content.DialogInterface
import androidx.compose.ui.test.hasText
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.Shadows.shadowOf
import com.ralviza.stubs.CloudStandIn
import com.ralviza.stubs.GoogleSignInStandIn
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GoogleAccountTest : AppTest() {
    private val cloud = CloudStandIn(0)

    /** Another device of the account, as a laptop signed in to the same Google account would add. */
    private fun addLaptop() {
        fun post(path: String, body: JSONObject, token: String? = null) = (URL(cloud.url + path).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            outputStream.use { it.write(body.toString().toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText())
        }
        val idToken = runBlocking { GoogleSignInStandIn.requestIdToken(activity()) }
        val session = post("/api/google", JSONObject().put("idToken", idToken)).getString("token")
        post("/api/devices", JSONObject().put("name", "Laptop").put("platform", "windows"), session)
    }

    private fun confirmPlatformDialog() = shadowOf(Looper.getMainLooper()).idle().let {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun signInListsThisPhoneThenRefreshRevokeBackUpRestoreSignOutAndDelete() {
        System.setProperty("ralviza.cloud.url", cloud.url)
        System.setProperty("ralviza.google.account", "ann@example.com")
        click("Google account")
        click("Sign in")
        waitText("ann@example.com")
        waitText("\u00B7 android")
        addLaptop()
        click("Refresh devices")
        waitText("Laptop \u00B7 windows")
        rule.onAllNodes(hasText("Revoke")).run { fetchSemanticsNodes().size.let { get(it - 1) } }.performSemanticsAction(SemanticsActions.OnClick)
        confirmPlatformDialog()
        waitText("Laptop \u00B7 windows \u00B7 revoked")

        prefs.autoCopy = true
        click("Back up preferences")
        waitToast("Preferences backed up")
        prefs.autoCopy = false
        click("Restore preferences")
        waitToast("Preferences restored")
        assertTrue(prefs.autoCopy)

        click("Sign out")
        waitText("Sign in")
        click("Sign in")
        waitText("Delete account")
        click("Delete account")
        confirmPlatformDialog()
        waitToast("RalviZa account deleted")
        assertFalse(cloud.hasAccount("ann@example.com"))
        cloud.stop()
    }
}
