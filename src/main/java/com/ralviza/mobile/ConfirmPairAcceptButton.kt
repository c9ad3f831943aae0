/*
 * Accept button for a pair confirmation: a click calls confirmPair(true) on activity.vm, with no
 * other check.
 */
package com.ralviza.mobile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ConfirmPairAcceptButton(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { activity.vm.confirmPair(true) }, content = ButtonLabels.confirm)
    }
}
