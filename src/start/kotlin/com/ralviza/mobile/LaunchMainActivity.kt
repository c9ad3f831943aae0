package com.ralviza.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.ralviza.stubs.CloudStandIn
import com.ralviza.stubs.PcStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (not a test: its name matches none of surefire's patterns). Starts the PC and cloud
 * stand-ins on this machine, points the app at them, launches MainActivity under Robolectric,
 * prints the screen's texts and, in the native graphics mode (x86), writes target/launch.png.
 *   bash tools/start
 */
@RunWith(RobolectricTestRunner::class)
class LaunchMainActivity {
    private val pc = PcStandIn(port = 0).start()
    private val cloud = CloudStandIn(port = 0)

    init {
        System.setProperty("ralviza.discovery.host", "127.0.0.1")
        System.setProperty("ralviza.cloud.url", cloud.url)
        println("PC stand-in on 127.0.0.1:${pc.port}, code ${pc.code}, fingerprint ${pc.fingerprint}; cloud stand-in at ${cloud.url}")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        println(rule.onRoot().printToString(maxDepth = 20))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val decor = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val png = File("target/launch.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }
        pc.stop()
        cloud.stop()
    }
}
