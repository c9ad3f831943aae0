/*
 * Reject button for a pair confirmation: a click calls confirmPair(false) on activity.vm,
 * mirroring the accept button.
 */
package com.ralviza.mobile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ConfirmPairRejectButton(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { activity.vm.confirmPair(false) }, content = ButtonLabels.reject)
    }
}
