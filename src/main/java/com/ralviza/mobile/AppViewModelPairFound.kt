/*
 * Fetches a discovered PC's fingerprint and puts it, with the PC name, into state, then stores a
 * pendingPair callback that finishes pairing later; any failure shows a toast and reports false.
 */
package com.ralviza.mobile

import com.ralviza.mobile.net.Api
import com.ralviza.mobile.net.FoundPc
import com.ralviza.mobile.net.info
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.pairFoundSuspend(
    pc: FoundPc,
    code: String,
    onDone: (Boolean) -> Unit,
) {
    try {
        val info = Api.info(pc.address, pc.mobilePort)
        val fp = info.getString("fingerprint")
        _state.update {
            it.copy(
                pairFingerprint = fp,
                pairPcName = pc.name,
            )
        }
        // onDone is not called on success here, because it is handed to completePair and runs only
        // when pendingPair is invoked.
        pendingPair = { completePair(pc, code, fp, onDone) }
    } catch (e: Exception) {
        toast(e.message ?: "Can't reach PC")
        onDone(false)
    }
}
