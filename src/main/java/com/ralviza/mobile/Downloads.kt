/*
 * Saves incoming files into a RalviZa subfolder of Downloads and opens that folder in a file
 * manager. On API 29 and later, create inserts a MediaStore Downloads row and opens a stream to
 * it. Before API 29 it opens a stream to a new file in app-specific external storage. Either way
 * the caller gets a Pending and writes to its stream. It then calls finish, which marks the
 * MediaStore entry as complete.
 */
package com.ralviza.mobile

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream

/** Saves received files: Downloads/RalviZa via MediaStore on API 29+, app-specific storage before. */
object Downloads {

    /**
     * Exactly one of uri or file is set: uri on the MediaStore path and file on the app-storage
     * path.
     */
    class Pending(val stream: OutputStream, val uri: Uri?, val file: File?)

    /**
     * Open the Downloads/RalviZa folder in the system file manager.
     * Tries the documents provider first, then the downloads list.
     * Returns false if no app can handle either.
     */
    fun openFolder(ctx: Context): Boolean {
        /**
         * Percent-encoded document id for Download/RalviZa on the primary external volume.
         */
        val doc = Uri.parse(
            "content://com.android.externalstorage.documents/document/primary%3ADownload%2FRalviZa"
        )
        val intents = listOf(
            Intent(Intent.ACTION_VIEW).setDataAndType(doc, "vnd.android.document/directory")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
        )
        for (intent in intents) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. A missing
                // handler throws, and the loop falls through to the next intent.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Exception) { /* try the next */ }
        }
        return false
    }

    fun create(ctx: Context, requestedName: String): Pending? {
        // Backslash, slash and control characters become underscores, and the name is capped at
        // 180 characters, so "a/b.txt" becomes "a_b.txt". A blank result falls back to "file".
        val name = requestedName.replace(Regex("[\\\\/\u0000-\u001f]"), "_").take(180).ifBlank { "file" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RalviZa")
                // IS_PENDING=1 keeps the entry hidden from other apps until finish resets it to 0.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            val stream = ctx.contentResolver.openOutputStream(uri) ?: return null
            return Pending(stream, uri, null)
        }

        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RalviZa")
        dir.mkdirs()
        var file = File(dir, name)
        val base = file.nameWithoutExtension
        val ext = file.extension.let { if (it.isEmpty()) "" else ".$it" }
        var n = 1
        // Picks a free name by numbering: if "report.pdf" exists it tries "report (1).pdf", then
        // "report (2).pdf", giving up the search after 999 tries.
        while (file.exists() && n < 1000) {
            file = File(dir, "$base ($n)$ext")
            n++
        }
        return Pending(file.outputStream(), null, file)
    }

    fun finish(ctx: Context, pending: Pending) {
        val uri = pending.uri
        // Only MediaStore entries need finishing. This does not close the stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            ctx.contentResolver.update(uri, ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }, null, null)
        }
    }
}
