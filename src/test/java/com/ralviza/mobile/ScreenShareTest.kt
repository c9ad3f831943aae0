package com.ralviza.mobile

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ScreenShareTest : AppTest() {
    /** The system's side: the consent answer carries a projection token, and the system starts the service. */
    private fun share(): ServiceController<ScreenShareService> {
        click("Share screen")
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; else -> null }
        } as IMediaProjection
        val binder = object : Binder() { override fun queryLocalInterface(descriptor: String) = token }
        val shadow = shadowOf(activity())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) }))
        return Robolectric.buildService(ScreenShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** The user stops sharing; the system destroys the stopped service. */
    private fun stop(service: ServiceController<ScreenShareService>, stops: Int) {
        click("Stop sharing screen")
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component!!.className == ScreenShareService::class.java.name })
        service.destroy()
        waitText("Share screen")
        waitFor { pc.screenStatuses.count { it == "stopped" } == stops }
    }

    @Test
    fun framesWhenThePcWantsFramesH264WhenItAcceptsItAndALostPcStopsSharing() {
        startPc()
        paired()
        val frames = share()
        waitText("Stop sharing screen")
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); pc.screenFrames > 0 || "alive" in pc.screenStatuses }
        stop(frames, 1)
        assertEquals("starting", pc.screenStatuses.first())

        pc.h264 = true
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { _, _ -> })
        val video = share()
        waitFor { pc.videoCodec != null }
        stop(video, 2)
        assertEquals(listOf("starting", "starting"), pc.screenStatuses.filter { it == "starting" })
        assertEquals(3, pc.videoRecords.first().kind)

        pc.h264 = false
        val lost = share()
        waitFor { pc.screenStatuses.count { it == "starting" } == 3 }
        pc.close()
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); shadowOf(lost.get()).isStoppedBySelf }
    }
}
