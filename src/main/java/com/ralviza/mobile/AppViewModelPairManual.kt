/*
 * Pairs with a PC entered by host and port by fetching its info, building a FoundPc whose name
 * falls back to the host, and passing it to pair.
 */
package com.ralviza.mobile

import com.ralviza.mobile.net.Api
import com.ralviza.mobile.net.FoundPc
import com.ralviza.mobile.net.info

internal suspend fun AppViewModel.pairManualSuspend(
    host: String,
    port: Int,
    code: String,
    onDone: (Boolean) -> Unit,
) {
    try {
        val info = Api.info(host, port)
        val found = FoundPc(
            info.optString("id"),
            info.optString("name", host),
            host,
            port,
        )
        pair(found, code, onDone)
    } catch (e: Exception) {
        toast("Can't reach $host:$port")
        onDone(false)
    }
}
