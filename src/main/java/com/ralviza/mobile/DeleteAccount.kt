/*
 * Deletes the cloud account, empties the shared device list and then confirms with a toast; if
 * deletion throws, neither later step runs.
 */
package com.ralviza.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteAccount(
    account: CloudAccount,
    activity: MainActivity,
    accountDevices: MutableState<List<JSONObject>>,
) {
    account.deleteAccount(activity)
    accountDevices.value = emptyList()
    activity.vm.toast("RalviZa account deleted")
}
