/*
 * Reject button for a pair confirmation: a click calls confirmPair(false) on activity.vm,
 * mirroring the accept button.
 */
package com.ralviza.mobile

import androidx.compose.runtime.Composable

internal class ConfirmPairRejectButton(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.material3.TextButton(onClick = { activity.vm.confirmPair(false) }, content = ButtonLabels.reject)
    }
}
