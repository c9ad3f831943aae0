package com.ralviza.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsThePairScreenWithItsActions() {
        rule.onNodeWithText("Pair with your PC").assertExists()
        for (action in listOf("Find PCs", "Scan QR code", "Google account", "Website")) rule.onNodeWithText(action).assertExists()
    }
}
