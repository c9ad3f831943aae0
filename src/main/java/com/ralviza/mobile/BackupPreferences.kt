/*
 * Backs up preferences through the account, then toasts once saving returns normally.
 */
package com.ralviza.mobile

internal suspend fun backupPreferences(
    account: CloudAccount,
    activity: MainActivity,
) {
    account.savePreferences()
    activity.vm.toast("Preferences backed up")
}
