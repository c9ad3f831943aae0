/*
 * Returns a content URI's display name and byte size, starting from a name taken from the path and
 * a size of 0, and replacing each with the provider's column value when one is present.
 */
package com.ralviza.mobile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal fun queryMeta(uri: Uri, ctx: Context): Pair<String, Long> {
    var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    var size = 0L
    // If the query fails it is swallowed, so the path name and size 0 are returned instead.
    runCatching {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val si = c.getColumnIndex(OpenableColumns.SIZE)
                // A missing column (index -1) or a null value keeps the default.
                if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
            }
        }
    }
    return name to size
}
