package com.ralviza.mobile

import com.ralviza.mobile.net.ClipboardSnapshot
import com.ralviza.mobile.net.FoundPc

/** A file transfer in progress: [done] of [total] bytes (total 0 when unknown). */
data class Transfer(val label: String, val done: Long, val total: Long)

data class UiState(
    val paired: Boolean = false,
    val pcName: String? = null,
    val deviceName: String = "",
    val status: String = "Not paired",
    val message: String? = null,
    /** The step where a found PC is picked (or a host typed) and its code entered is open. */
    val pairing: Boolean = false,
    val scanning: Boolean = false,
    val found: List<FoundPc> = emptyList(),
    val pairFingerprint: String? = null,
    val pairPcName: String? = null,
    val isCloudManaged: Boolean = false,
    val clipboard: ClipboardSnapshot? = null,
    val sending: Transfer? = null,
    val receiving: Transfer? = null,
    val autoCopy: Boolean = false,
    val backgroundSync: Boolean = false,
    val foregroundReady: Boolean = false,
    val accessibility: Boolean = false,
    val screenSharing: Boolean = false,
    val screenshotSync: Boolean = false,
)
