/*
 * Restores saved preferences from the account, then toasts that local pairing is still needed.
 */
package com.ralviza.mobile

internal suspend fun restorePreferences(
    account: CloudAccount,
    activity: MainActivity,
) {
    account.restorePreferences()
    activity.vm.toast("Preferences restored. Pair locally to connect.")
}
