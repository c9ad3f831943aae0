package com.ralviza.mobile

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairByScanTest : AppTest() {
    private fun findAndEnterCode(code: String) {
        click("Find PCs")
        waitText("${pc.name} \u00B7 127.0.0.1")
        click("${pc.name} \u00B7 127.0.0.1")
        type("Code shown on the PC", code)
        click("Pair")
        waitText("Confirm")
    }

    @Test
    fun rejectPairsNothingAWrongCodeShowsThePcErrorAndConfirmPairs() {
        startPc(discovery = true)
        findAndEnterCode(pc.code)
        rule.onNodeWithText(pc.fingerprint, substring = true).assertExists()
        click("Reject")
        assertFalse(prefs.isPaired)
        click("Cancel")
        findAndEnterCode(if (pc.code == "000000") "111111" else "000000")
        click("Confirm")
        waitText("Wrong pairing code")
        assertFalse(prefs.isPaired)
        assertTrue(pc.pairedDevices.isEmpty())
        click("Cancel")
        findAndEnterCode(pc.code)
        click("Confirm")
        waitText("Copy to phone")
        assertTrue(prefs.isPaired)
        assertEquals(pc.fingerprint, prefs.fingerprint)
        assertEquals(1, pc.pairedDevices.size)
    }
}
