/*
 * A clipboard state tagged with a sequence number, in one of four forms: empty, a list of remote
 * files, a base64-encoded image or plain text.
 */
package com.ralviza.mobile.net

sealed class ClipboardSnapshot {
    /**
     * Every variant must supply this, so callers can read the sequence number without matching on
     * the form.
     */
    abstract val seq: Long

    data class Empty(override val seq: Long) : ClipboardSnapshot()
    data class Files(override val seq: Long, val files: List<RemoteFile>) : ClipboardSnapshot()
    data class Image(override val seq: Long, val base64: String) : ClipboardSnapshot()
    data class Text(override val seq: Long, val text: String) : ClipboardSnapshot()
}
