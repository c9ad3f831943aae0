/*
 * Signs in, then tries to refresh the shared device list and picks the toast text from whether
 * that sync succeeded.
 */
package com.ralviza.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun signInAndSync(
    account: CloudAccount,
    activity: MainActivity,
    scope: ColumnScope,
    accountDevices: MutableState<List<JSONObject>>,
) {
    // A sign-in failure is not caught here, so it propagates and no toast is shown.
    account.signIn(activity)
    // A failed sync still leaves the user signed in; only the message differs.
    val result = runCatching { accountDevices.value = account.sync() }
    with(scope) {
        // The activity receiver lets vm resolve to activity.vm.
        with(activity) {
            vm.toast(
                if (result.isSuccess) "Signed in with Google"
                else "Signed in. Device backup will retry when cloud sync is available.",
            )
        }
    }
}
