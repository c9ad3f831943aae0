/*
 * Opens a file chosen for sending as a stream through the content resolver.
 */
package com.ralviza.mobile

import android.app.Application
import android.net.Uri

import java.io.InputStream

internal fun openSendFileStream(ctx: Application, uri: Uri): InputStream? =
    ctx.contentResolver.openInputStream(uri)
