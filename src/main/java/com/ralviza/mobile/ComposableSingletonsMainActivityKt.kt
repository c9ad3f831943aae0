package com.ralviza.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralviza.mobile.ui.teal
import com.ralviza.mobile.ui.warn

/** Button contents of the account dialog and the pairing confirmation. */
internal object ComposableSingletonsMainActivityKt {
    val lambda3: @Composable RowScope.() -> Unit = { Text("Refresh devices") }
    val lambda4: @Composable RowScope.() -> Unit = { Text("Restore preferences") }
    val lambda5: @Composable RowScope.() -> Unit = { Text("Back up preferences") }
    val lambda6: @Composable RowScope.() -> Unit = { Text("Revoke") }
    val lambda7: @Composable RowScope.() -> Unit = { Text("Sign out") }
    val lambda8: @Composable RowScope.() -> Unit = { Text("Delete account", color = warn) }
    val lambda9: @Composable RowScope.() -> Unit = { Text("Confirm", color = teal) }
    val lambda10: @Composable RowScope.() -> Unit = { Text("Reject", color = warn) }
}
