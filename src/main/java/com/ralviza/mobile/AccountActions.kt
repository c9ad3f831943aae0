/*
 * Each function below captures its arguments and returns a suspend lambda that does nothing until
 * it is invoked. MainActivity.invokeCloudAction runs one of them at a time. It ignores taps while
 * busy, shows failures as toasts, and then refreshes the stored email and the ViewModel's state
 * from Prefs.
 */
package com.ralviza.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// The actions that AccountSectionContent hands to MainActivity.invokeCloudAction.

internal fun signInAction(account: CloudAccount, activity: MainActivity, scope: ColumnScope, accountDevices: MutableState<List<JSONObject>>): suspend () -> Unit =
    { signInAndSync(account, activity, scope, accountDevices) }

internal fun refreshAction(account: CloudAccount, accountDevices: MutableState<List<JSONObject>>): suspend () -> Unit =
    { syncDevices(account, accountDevices) }

internal fun restoreAction(account: CloudAccount, activity: MainActivity): suspend () -> Unit =
    { restorePreferences(account, activity) }

internal fun backupAction(account: CloudAccount, activity: MainActivity): suspend () -> Unit =
    { backupPreferences(account, activity) }

/**
 * The device JSONObject is captured when the action is built, so the revoke targets that row even
 * if the device list changes before it runs.
 */
internal fun revokeAction(account: CloudAccount, device: JSONObject, accountDevices: MutableState<List<JSONObject>>): suspend () -> Unit =
    { revokeDevice(account, device, accountDevices) }

/**
 * Needs the activity because the deletion asks for the Google account again before the request.
 */
internal fun deleteAction(account: CloudAccount, activity: MainActivity, accountDevices: MutableState<List<JSONObject>>): suspend () -> Unit =
    { deleteAccount(account, activity, accountDevices) }
