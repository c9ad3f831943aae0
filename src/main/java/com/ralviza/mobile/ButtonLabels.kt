/*
 * Builds each Compose button label once for the process and passes the same RowScope lambda
 * wherever that button appears. The destructive actions "Delete account" and "Reject" are drawn in
 * the warn colour, and "Confirm" in teal.
 */
package com.ralviza.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralviza.mobile.ui.teal
import com.ralviza.mobile.ui.warn

/** Button contents of the account dialog and the pairing confirmation. */
internal object ButtonLabels {
    val refreshDevices: @Composable RowScope.() -> Unit = { Text("Refresh devices") }
    val restorePreferences: @Composable RowScope.() -> Unit = { Text("Restore preferences") }
    val backUpPreferences: @Composable RowScope.() -> Unit = { Text("Back up preferences") }
    val revoke: @Composable RowScope.() -> Unit = { Text("Revoke") }
    val signOut: @Composable RowScope.() -> Unit = { Text("Sign out") }
    /**
     * Only the label is coloured. The button's behaviour comes from its caller.
     */
    val deleteAccount: @Composable RowScope.() -> Unit = { Text("Delete account", color = warn) }
    val confirm: @Composable RowScope.() -> Unit = { Text("Confirm", color = teal) }
    val reject: @Composable RowScope.() -> Unit = { Text("Reject", color = warn) }
}
