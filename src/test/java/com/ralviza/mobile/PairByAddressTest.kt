package com.ralviza.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairByAddressTest : AppTest() {
    @Test
    fun pairByAddressRenameUnpairAndPairAgainWithTheNewName() {
        startPc()
        pairByAddress()
        clickIcon("Settings")
        waitText("Reconnect")
        click("Reconnect")
        waitText("Connected to ${pc.name}")
        clickIcon("Settings")
        type("This phone's name", "Desk phone")
        click("Save name")
        click("Unlink this PC")
        assertFalse(prefs.isPaired)
        activity().onBackPressedDispatcher.onBackPressed()
        waitText("Find PCs")
        pairByAddress()
        assertEquals("Desk phone", pc.pairedDevices.last().deviceName)
    }

    private fun pairByAddress() {
        click("Find PCs")
        waitToast("No PC found")
        type("PC address", "127.0.0.1")
        type("Port", pc.port.toString())
        type("Code shown on the PC", pc.code)
        click("Pair")
        waitText("Confirm")
        click("Confirm")
        waitText("Copy to phone")
    }

}
