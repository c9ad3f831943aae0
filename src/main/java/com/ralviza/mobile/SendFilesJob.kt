/*
 * Uploads the given content URIs one at a time through the paired PC client from model.api(). Each
 * file's name and size come from queryMeta, and upload progress is pushed into the model's sending
 * state. The first failure shows its message, clears progress and ends the job. After all files
 * are sent, progress is cleared and a count is shown.
 */
package com.ralviza.mobile

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SendFilesJob(
    private val uris: List<Uri>,
    private val model: AppViewModel,
    private val ctx: Application
) {
    suspend fun run() {
        var sent = 0
        for (uri in uris) {
            // The count is only read after every file succeeds, so at that point it equals
            // uris.size.
            sent++
            val (name, size) = queryMeta(uri, ctx)
            try {
                val input = withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri) }
                    ?: throw IllegalStateException("Cannot read $name")

                // Resets progress to 0 of size for each new file before its upload starts.
                model._state.update { it.copy(sending = Transfer("Sending $name", 0, size)) }
                (model.api() ?: throw IllegalStateException("Pair with a PC first")).upload(name, size, input, uris.size == 1,
                    ctx.contentResolver.getType(uri)) { done ->
                    model._state.update { it.copy(sending = Transfer("Sending $name", done, size)) }
                }
            } catch (e: Exception) {
                // Files after the failing one are never sent, and no summary toast appears.
                model.toast(e.message.toString())
                model._state.update { it.copy(sending = null) }
                return
            }
        }
        model._state.update { it.copy(sending = null) }
        model.toast(if (sent == 1) "Sent 1 file" else "Sent $sent files")
    }
}
