/*
 * Revokes one device by its JSON "id" field, then re-syncs so the shared list matches the
 * account's current devices.
 */
package com.ralviza.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun revokeDevice(
    account: CloudAccount,
    device: JSONObject,
    accountDevices: MutableState<List<JSONObject>>,
) {
    // getString throws a JSONException when the object has no "id" key, so nothing is revoked or
    // re-synced.
    account.revoke(device.getString("id"))
    accountDevices.value = account.sync()
}
