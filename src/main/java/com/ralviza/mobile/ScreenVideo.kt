/*
 * Captures the device screen through a MediaProjection into an H.264 surface encoder and streams
 * the encoded frames over a connection opened by Api. start() ranks candidate encoder plans, tries
 * each with four profile and rate-setting combinations until one configures, then points a
 * mirroring virtual display at the encoder's input surface and launches stream() on the IO
 * dispatcher. stream() drains encoder output, normalizes it to Annex B start-code form and writes
 * framed messages through send(), dropping delta frames after slow writes. stop() clears the
 * shared running flag, cancels the coroutine and releases every resource; start() also calls it to
 * unwind a partial setup.
 */
package com.ralviza.mobile

import android.annotation.SuppressLint
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import com.ralviza.mobile.net.Api
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * onFailure is called from the IO coroutine, and only when streaming throws while running is still
 * true.
 */
class ScreenVideo(
    private val projection: MediaProjection,
    private val metrics: DisplayMetrics,
    private val api: Api,
    private val scope: CoroutineScope,
    private val onFailure: () -> Unit
) {
    /**
     * connection and output are set inside stream() and cleared both by its finally block and by
     * stop(), so either side may close them first.
     */
    private var connection: HttpsURLConnection? = null
    private var output: DataOutputStream? = null
    private var encoder: MediaCodec? = null
    private var surface: Surface? = null
    private var display: VirtualDisplay? = null
    private var job: Job? = null
    /**
     * Volatile because stop() writes it on the caller's thread while the stream loop reads it on
     * an IO thread.
     */
    @Volatile private var running = false

    @SuppressLint("WrongConstant")
    fun start() {
        // Plans are tried in ranked order, and each plan tries baseline-with-adaptive first and
        // neither last; the first configured codec wins, and lastError keeps the most recent
        // failure to rethrow if none succeeds.
        var selected: Pair<EncoderPlan, MediaCodec>? = null
        var lastError: Exception? = null
        for (plan in encoderPlans()) {
            for ((baseline, adaptive) in listOf(
                true to true, false to true, true to false, false to false)) {
                try {
                    selected = plan to createEncoder(plan, baseline, adaptive)
                    break
                } catch (error: Exception) {
                    lastError = error
                }
            }
            if (selected != null) break
        }
        val (plan, mediaCodec) = selected ?: throw (
            lastError ?: IllegalStateException("No AVC surface encoder is available"))

        // Assigned before the try so that stop() in the catch releases the codec too.
        encoder = mediaCodec
        try {
            // MediaCodec requires the input surface to be created after configure() and before
            // start().
            surface = mediaCodec.createInputSurface()
            mediaCodec.start()
            // The virtual display renders the mirrored screen at the plan's size straight into the
            // encoder surface, with no callback or handler.
            display = projection.createVirtualDisplay(
                "RalviZa video",
                plan.width,
                plan.height,
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                null,
                null)
            Log.i("RalviZa", "Screen encoder ${plan.name}: ${plan.width}x${plan.height} @ ${plan.fps} fps target")
            // Set before launching so the stream loop's condition holds on its first check.
            running = true
            job = scope.launch(Dispatchers.IO) { stream(mediaCodec) }
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    private fun encoderPlans(): List<EncoderPlan> {
        // The longer screen side drives scaling, so portrait and landscape get the same size cap.
        val longEdge = maxOf(metrics.widthPixels, metrics.heightPixels)
        val plans = buildList {
            // Only AVC encoders that accept surface input and report video capabilities produce
            // plans.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .asSequence()
                .filter(MediaCodecInfo::isEncoder)
                .forEach { codecInfo ->
                    val supported = codecInfo.supportedTypes.any {
                        it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
                    if (!supported) return@forEach
                    val capabilities = runCatching {
                        codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    }.getOrNull() ?: return@forEach
                    if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface !in
                        capabilities.colorFormats) return@forEach
                    val video = capabilities.videoCapabilities ?: return@forEach
                    // From API 29 the platform flag is used; before that, codecs whose names carry
                    // the usual software prefixes count as software.
                    val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        codecInfo.isHardwareAccelerated
                    else !codecInfo.name.startsWith("OMX.google.", true) &&
                        !codecInfo.name.startsWith("c2.android.", true)
                    // Each codec is checked against 20 rate and size pairs; a pair is kept only if
                    // the codec claims support.
                    for (fps in listOf(60, 50, 45, 30)) {
                        for (maxLongEdge in listOf(960, 864, 720, 640, 480)) {
                            // Scaling caps the long edge at maxLongEdge and never upscales. Sizes
                            // are then floored to the codec alignment. For example, 1080x2400 with
                            // maxLongEdge 960 gives scale 0.4, so 432x960 with 16-pixel alignment.
                            val scale = kotlin.math.min(1.0,
                                maxLongEdge.toDouble() / longEdge.toDouble())
                            val width = ((metrics.widthPixels * scale).toInt() /
                                video.widthAlignment * video.widthAlignment)
                                .coerceAtLeast(video.widthAlignment)
                            val height = ((metrics.heightPixels * scale).toInt() /
                                video.heightAlignment * video.heightAlignment)
                                .coerceAtLeast(video.heightAlignment)
                            // An exception from the capability query counts as unsupported.
                            val sizeAndRate = runCatching {
                                video.areSizeAndRateSupported(width, height, fps.toDouble())
                            }.getOrDefault(false)
                            if (!sizeAndRate) continue
                            // Skip sizes whose reported achievable rate falls clearly below the target.
                            val achievable = runCatching {
                                video.getAchievableFrameRatesFor(width, height)
                            }.getOrNull()
                            // A 60 fps target needs a reported upper bound of at least 54; when no
                            // achievable-rate data exists the plan is kept.
                            if (achievable != null && achievable.upper < fps * 0.9) continue
                            add(EncoderPlan(codecInfo.name, width, height, fps, hardware))
                        }
                    }
                }
        }
        // Default encoder at 30 fps, always tried last.
        val fallbackScale = kotlin.math.min(1.0, 960.0 / longEdge.toDouble())
        val fallback = EncoderPlan(
            "",
            ((metrics.widthPixels * fallbackScale).toInt() / 16 * 16).coerceAtLeast(16),
            ((metrics.heightPixels * fallbackScale).toInt() / 16 * 16).coerceAtLeast(16),
            30,
            false)
        // Duplicates by name, size and rate are dropped, then plans are ranked: fast hardware,
        // fast software, slower hardware, slower software, and within a tier by higher fps and
        // then larger area. A software 60 fps plan therefore beats a hardware 30 fps one. The
        // fallback is appended after sorting so it stays last.
        return plans.distinctBy { Triple(it.name, it.width to it.height, it.fps) }
            .sortedWith(
                compareBy<EncoderPlan> { plan ->
                    when {
                        plan.fps >= 45 && plan.hardware -> 0
                        plan.fps >= 45 -> 1
                        plan.hardware -> 2
                        else -> 3
                    }
                }.thenByDescending(EncoderPlan::fps)
                    .thenByDescending { it.width * it.height }) + fallback
    }

    @SuppressLint("WrongConstant")
    private fun createEncoder(
        plan: EncoderPlan,
        baseline: Boolean,
        adaptive: Boolean
    ): MediaCodec {
        // An empty name means no specific codec, so the platform's default AVC encoder is used.
        val mediaCodec = if (plan.name.isEmpty())
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        else MediaCodec.createByCodecName(plan.name)
        return try {
            val mediaFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                plan.width,
                plan.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                // Roughly 0.14 bits per pixel per frame, clamped to 1.2 to 4 Mbps; 432x960 at 60
                // fps gives 3,483,648 and at 30 fps 1,741,824, both inside the range.
                setInteger(MediaFormat.KEY_BIT_RATE,
                    (plan.width * plan.height * plan.fps * 0.14).toInt()
                        .coerceIn(1_200_000, 4_000_000))
                setInteger(MediaFormat.KEY_FRAME_RATE, plan.fps)
                // Priority 0 asks the codec for real-time operation.
                setInteger(MediaFormat.KEY_PRIORITY, 0)
                // A keyframe about every second bounds how long the stream loop waits when it is
                // discarding until a keyframe.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                // The adaptive variant caps the rate fed to the encoder and disables B-frames,
                // only on API 29 and later.
                if (adaptive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, plan.fps.toFloat())
                    setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                }
                if (baseline) {
                    setInteger(MediaFormat.KEY_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                }
            }
            // If configure() or format setup throws, the codec is released and the error rethrown
            // so start() moves on to the next combination.
            mediaCodec.configure(mediaFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE)
            mediaCodec
        } catch (error: Exception) {
            mediaCodec.release()
            throw error
        }
    }

    @SuppressLint("WrongConstant")
    private suspend fun stream(mediaCodec: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        // configuration holds the SPS and PPS in Annex B form, configured records whether the
        // codec string was sent, and discarding starts on so the receiver's first frame is a
        // keyframe.
        var configuration = byteArrayOf()
        var configured = false
        var discardUntilKeyframe = true
        try {
            // Stored in fields so stop() can close the stream and disconnect while this coroutine
            // is blocked in a write.
            val (connection, output) = api.openScreenVideoStream()
            this.connection = connection
            this.output = output
            var lastActivity = SystemClock.elapsedRealtime()
            // The 10 ms dequeue timeout keeps the loop returning often enough to see running go
            // false and to send keep-alives.
            while (running && scope.isActive) {
                when (val index = mediaCodec.dequeueOutputBuffer(bufferInfo, 10_000)) {
                    // For AVC, csd-0 and csd-1 carry the SPS and PPS; both are joined in Annex B
                    // form and the codec string derived from them is sent.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = mediaCodec.outputFormat
                        configuration = annexB(outputFormat.getByteBuffer("csd-0")) +
                            annexB(outputFormat.getByteBuffer("csd-1"))
                        send(output, 3, 0, codecName(configuration).toByteArray(Charsets.US_ASCII))
                        configured = true
                    }
                    in 0..Int.MAX_VALUE -> {
                        val outputBuffer = mediaCodec.getOutputBuffer(index)
                        // The bytes are copied out because the buffer is handed back to the codec
                        // before the network write; a null buffer leaves the array zero-filled.
                        val frame = ByteArray(bufferInfo.size)
                        if (outputBuffer != null) {
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.get(frame)
                        }
                        val frameFlags = bufferInfo.flags
                        val presentationUs = bufferInfo.presentationTimeUs.coerceAtLeast(0)
                        mediaCodec.releaseOutputBuffer(index, false)
                        // A codec-config buffer fills configuration only if the output format did
                        // not already supply it, and the codec string is sent at most once.
                        if (frameFlags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            if (configuration.isEmpty()) configuration = annexB(frame)
                            if (!configured) {
                                send(output, 3, 0, codecName(configuration).toByteArray(Charsets.US_ASCII))
                                configured = true
                            }
                        } else if (bufferInfo.size != 0) {
                            // If no configuration has arrived yet, codecName gets an empty array
                            // and sends its default string.
                            if (!configured) {
                                send(output, 3, 0, codecName(configuration).toByteArray(Charsets.US_ASCII))
                                configured = true
                            }
                            val keyframe = frameFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            if (keyframe) discardUntilKeyframe = false
                            if (!discardUntilKeyframe) {
                                val annexB = annexB(frame)
                                // Prepending SPS and PPS to every keyframe lets a receiver start
                                // decoding at any keyframe.
                                val payload = if (keyframe) configuration + annexB else annexB
                                val writeStarted = SystemClock.elapsedRealtime()
                                send(output, if (keyframe) 1 else 2, presentationUs, payload)
                                // After a write over 75 ms, delta frames are dropped until a
                                // requested sync frame arrives; if the request fails, the periodic
                                // keyframe ends the discard.
                                if (SystemClock.elapsedRealtime() - writeStarted > 75) {
                                    // Slow write: skip frames until a requested sync frame arrives.
                                    discardUntilKeyframe = true
                                    runCatching {
                                        mediaCodec.setParameters(Bundle().apply {
                                            putInt(
                                                MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME,
                                                0)
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
                // lastActivity changes only here, so a keep-alive goes out about every 2.5 seconds
                // whether or not frames are flowing.
                if (SystemClock.elapsedRealtime() - lastActivity > 2_500) {
                    send(output, 0, 0, byteArrayOf())
                    lastActivity = SystemClock.elapsedRealtime()
                }
            }
        } catch (_: CancellationException) {
        } catch (_: Exception) {
            // Errors raised after stop() has cleared running, such as a write on a closed stream,
            // are not reported.
            if (running) onFailure()
        } finally {
            // The destructured locals are out of scope here, so these names refer to the fields.
            runCatching { output?.close() }
            connection?.disconnect()
            output = null
            connection = null
        }
    }

    // Message kinds: 0 keep-alive, 1 keyframe, 2 frame, 3 codec string.
    private fun send(output: DataOutputStream, kind: Int, pts: Long, payload: ByteArray) {
        // check() throws IllegalStateException for payloads over 2 MiB, which stream() treats as a
        // failure.
        check(payload.size <= 2_097_152) { "Encoded screen frame exceeds limit" }
        // Each message is a 13-byte big-endian header of kind, timestamp and length, then the
        // payload, flushed immediately.
        output.writeByte(kind)
        output.writeLong(pts)
        output.writeInt(payload.size)
        output.write(payload)
        output.flush()
    }

    private fun annexB(buffer: ByteBuffer?): ByteArray {
        // duplicate() is used so the codec-owned buffer's position is left untouched; null yields
        // an empty array.
        val data = if (buffer == null) return byteArrayOf()
        else ByteArray(buffer.duplicate().remaining()).also { buffer.duplicate().get(it) }
        return annexB(data)
    }

    // Prefixes a start code unless the bytes already begin with one.
    private fun annexB(value: ByteArray): ByteArray {
        if (value.isEmpty()) return value
        // Matches a three- or four-byte start code but needs at least four bytes, so a bare
        // three-byte 00 00 01 still gets a prefix.
        val alreadyAnnexB = value.size >= 4 && value[0].toInt() == 0 &&
            value[1].toInt() == 0 && (value[2].toInt() == 1 ||
                value[2].toInt() == 0 && value[3].toInt() == 1)
        if (alreadyAnnexB) return value
        return byteArrayOf(0, 0, 0, 1) + value
    }

    // Builds the avc1 codec string from the three bytes after the first SPS NAL header.
    private fun codecName(config: ByteArray): String {
        // Stops four short of the end so index start + 4 stays in bounds; the low five bits of a
        // NAL header equal to 7 mark an SPS.
        for (start in 0 until config.size - 4) {
            val threeByteStartCode = config[start].toInt() == 0 && config[start + 1].toInt() == 0 &&
                config[start + 2].toInt() == 1 && (config[start + 3].toInt() and 0x1f) == 0x07
            val fourByteStartCode = config[start].toInt() == 0 && config[start + 1].toInt() == 0 &&
                config[start + 2].toInt() == 0 && config[start + 3].toInt() == 1 &&
                (config[start + 4].toInt() and 0x1f) == 0x07
            if (threeByteStartCode || fourByteStartCode) {
                val offset = if (threeByteStartCode) start + 4 else start + 5
                if (offset + 2 < config.size) {
                    // For 00 00 00 01 67 64 00 28 the offset lands after 0x67 and the result is
                    // avc1.640028.
                    return "avc1.%02X%02X%02X".format(config[offset].toInt() and 0xff,
                        config[offset + 1].toInt() and 0xff,
                        config[offset + 2].toInt() and 0xff)
                }
            }
        }
        // Returned when no SPS with three following bytes is found, including for an empty
        // configuration.
        return "avc1.42E01F"
    }

    /**
     * Safe to call repeatedly: each resource is null-checked and cleared, and encoder stop or
     * release errors are swallowed. running is cleared first so the stream loop exits quietly, and
     * closing output unblocks any pending write.
     */
    fun stop() {
        running = false
        job?.cancel()
        job = null
        runCatching { output?.close() }
        output = null
        connection?.disconnect()
        connection = null
        display?.release()
        display = null
        surface?.release()
        surface = null
        encoder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        encoder = null
    }

    /**
     * hardware only affects ranking in encoderPlans; an empty name selects the default encoder in
     * createEncoder.
     */
    private data class EncoderPlan(
        val name: String,
        val width: Int,
        val height: Int,
        val fps: Int,
        val hardware: Boolean)
}
