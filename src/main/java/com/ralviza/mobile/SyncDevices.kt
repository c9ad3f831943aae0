/*
 * Replaces the shared device list with a fresh sync result; if sync throws, the old list stays.
 */
package com.ralviza.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun syncDevices(
    account: CloudAccount,
    accountDevices: MutableState<List<JSONObject>>,
) {
    accountDevices.value = account.sync()
}
