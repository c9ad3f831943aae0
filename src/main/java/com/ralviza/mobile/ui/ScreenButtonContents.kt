package com.ralviza.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the screens. */
object ScreenButtonContents {
    // Icon of the "scan again" action
    internal val scanAgainIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Scan again", tint = accent)
    }

    // Content of the "Google account" text button
    internal val googleAccountButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AccountCircle, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Google account")
    }

    // Content of the "Website" text button
    internal val websiteButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Language, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Website")
    }

    // Icon of the "Google account" action
    internal val googleAccountIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AccountCircle, contentDescription = "Google account", tint = textMuted)
    }

    // Icon of the "Settings" action
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = "Settings", tint = textMuted)
    }

    // Content of the "Copy to phone" button
    internal val copyToPhoneButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(8.dp))
        Text("Copy to phone")
    }

    // Content of the "Unlink this PC" outlined button
    internal val unlinkPcButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.LinkOff, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Unlink this PC")
    }
}
