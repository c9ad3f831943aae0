/*
 * Supplies the sign-in button's label, which switches between idle and in-progress text as the
 * shared busy flag changes.
 */
package com.ralviza.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SignInButtonContent(
    private val accountBusy: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // Reading accountBusy.value during composition makes this label recompose whenever the
        // flag is written.
        Text(if (accountBusy.value) "Signing in\u2026" else "Sign in with Google")
    }

}
