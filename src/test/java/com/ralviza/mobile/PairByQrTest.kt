package com.ralviza.mobile

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairByQrTest : AppTest() {
    private fun scanQr(text: String) {
        click("Scan QR code")
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
    }

    @Test
    fun aBadQrShowsTheParserMessageAndAGoodOneStartsPairing() {
        startPc()
        scanQr("https://example.com/not-a-pairing-qr")
        waitText("This is not an RalviZa pairing QR")
        scanQr("ralviza://pair?v=2&host=127.0.0.1&port=${pc.port}&code=${pc.code}&fp=${pc.fingerprint}")
        waitToast("The QR does not contain a reachable PC address")
        scanQr("ralviza://pair?v=2&host=0.0.0.1&port=${pc.port}&code=${pc.code}&fp=${pc.fingerprint}&name=Office")
        waitToast("Pairing with Office")
        waitToast("Can't reach the PC in the QR")
        assertFalse(prefs.isPaired)
    }
}
