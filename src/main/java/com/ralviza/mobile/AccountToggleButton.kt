/*
 * Renders a Close text button that writes false to the shared showAccount state, so any
 * composition reading that flag hides the account view.
 */
package com.ralviza.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountToggleButton(
    private val showAccount: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(onClick = { showAccount.value = false }) { Text("Close") }
    }

}
