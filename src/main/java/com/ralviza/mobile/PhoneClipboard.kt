package com.ralviza.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.util.Base64
import com.ralviza.mobile.net.ClipboardSnapshot

/** The phone's clipboard, for the view model and the background companion alike. */
internal object PhoneClipboard {
    private fun manager(ctx: Context) = ctx.getSystemService(ClipboardManager::class.java)!!

    fun putText(ctx: Context, text: String) =
        manager(ctx).setPrimaryClip(ClipData.newPlainText("RalviZa", text))

    /** Saves the image under Pictures/RalviZa, where the clipboard can hold it by uri. */
    fun putImage(ctx: Context, bytes: ByteArray): Boolean {
        val jpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "RalviZa-${System.currentTimeMillis()}.${if (jpeg) "jpg" else "png"}")
            put(MediaStore.Images.Media.MIME_TYPE, if (jpeg) "image/jpeg" else "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RalviZa")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
        manager(ctx).setPrimaryClip(ClipData.newUri(ctx.contentResolver, "RalviZa image", uri))
        return true
    }

    /** Puts a PC text or image on the phone; false for files and an empty clipboard. */
    fun put(ctx: Context, snapshot: ClipboardSnapshot): Boolean = when (snapshot) {
        is ClipboardSnapshot.Text -> { putText(ctx, snapshot.text); true }
        is ClipboardSnapshot.Image -> putImage(ctx, Base64.decode(snapshot.base64, Base64.DEFAULT))
        else -> false
    }

    /** The first item of the phone clipboard, or null when it is empty. */
    fun item(ctx: Context): ClipData.Item? = manager(ctx).primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)

    fun text(ctx: Context, item: ClipData.Item? = item(ctx)): String? = item?.takeIf { it.uri == null }?.coerceToText(ctx)?.toString()?.ifBlank { null }
}
