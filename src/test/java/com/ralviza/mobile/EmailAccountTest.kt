package com.ralviza.mobile

import androidx.compose.ui.test.performClick
import com.ralviza.stubs.CloudStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailAccountTest : AppTest() {
    @Test
    fun registerSeeTheQueueCopyOneClearTheRestSignOutAndAWrongPassword() {
        val cloud = CloudStandIn(0)
        System.setProperty("ralviza.cloud.url", cloud.url)
        startPc()
        paired()
        clickIcon("Settings")
        click("Manage cloud")
        click("New here? Create an account")
        type("Email", "bo@example.com")
        type("Password", "secret")
        click("Create account")
        waitToast("Signed in to cloud streaming")
        click("Close")
        cloud.addQueued("bo@example.com", "first item")
        cloud.addQueued("bo@example.com", "second item")
        click("Manage cloud")
        waitText("second item")
        rule.onAllNodes(androidx.compose.ui.test.hasText("Copy"))[0].performClick()
        waitFor { phoneClipboard() == "first item" }
        waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("first item")).fetchSemanticsNodes().isEmpty() }
        waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("Clear queue and keep copy") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Clear queue and keep copy")
        waitText("Nothing is waiting in your cloud account.")
        waitFor { phoneClipboard() == "second item" }
        click("Sign out")
        waitText("New here? Create an account")
        type("Email", "bo@example.com")
        type("Password", "wrong")
        click("Sign in")
        waitToast("Wrong email or password")
        cloud.addQueued("bo@example.com", "third item")
        type("Password", "secret")
        click("Sign in")
        waitText("third item")
        cloud.stop()
    }
}
