package com.ralviza.mobile.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.ralviza.mobile.Transfer
import com.ralviza.mobile.UiState
import com.ralviza.mobile.net.ClipboardSnapshot
import com.ralviza.mobile.net.RemoteFile

/** Shown while no PC is paired: find PCs on the LAN or scan the PC's QR. */
@Composable
fun PairScreen(
    state: UiState,
    onPairInvite: () -> Unit,
    onPairQr: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenWebsite: () -> Unit,
) {
    Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pair with your PC", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onPairInvite, content = ScreenButtonContents.scanAgainIcon)
        }
        Text("Open RalviZa on your PC on the same network, then find it here and type the code it shows, or scan its QR.", color = textMuted)
        Text(if (state.scanning) "Looking for PCs\u2026" else state.status, color = textMuted)
        Button(onClick = onPairInvite, modifier = Modifier.fillMaxWidth()) { Text("Find PCs") }
        OutlinedButton(onClick = onPairQr, modifier = Modifier.fillMaxWidth()) { Text("Scan QR code") }
        Row {
            TextButton(onClick = onOpenAccount, content = ScreenButtonContents.googleAccountButton)
            TextButton(onClick = onOpenWebsite, content = ScreenButtonContents.websiteButton)
        }
    }
}

/** Shown while paired: both clipboards, files both ways, the screen and the sync switches. */
@Composable
fun HomeScreen(
    state: UiState,
    onCopy: (ClipboardSnapshot) -> Unit,
    onSendClipboard: () -> Unit,
    onSendFiles: () -> Unit,
    onOpenRemote: (RemoteFile) -> Unit,
    onSettings: () -> Unit,
    onOpenDownloads: () -> Unit,
    onShareScreen: () -> Unit,
    onToggleScreenshotSync: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenWebsite: () -> Unit,
    onAutoCopy: (Boolean) -> Unit,
    onBackgroundSync: (Boolean) -> Unit,
) {
    Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(state.pcName ?: "Your PC", style = MaterialTheme.typography.headlineMedium)
                Text(state.status, color = textMuted)
            }
            IconButton(onClick = onOpenAccount, content = ScreenButtonContents.googleAccountIcon)
            IconButton(onClick = onSettings, content = ScreenButtonContents.settingsIcon)
        }
        Text("PC clipboard", style = MaterialTheme.typography.titleMedium)
        when (val clip = state.clipboard) {
            is ClipboardSnapshot.Text -> Text(clip.text, maxLines = 6)
            is ClipboardSnapshot.Image -> ClipboardImage(clip.base64)
            is ClipboardSnapshot.Files -> clip.files.forEach { file ->
                TextButton(onClick = { onOpenRemote(file) }) { Text("${file.name} \u00B7 ${file.size / 1024} KB") }
            }
            else -> Text("Nothing on the PC clipboard yet", color = textMuted)
        }
        state.clipboard?.let { clip -> Button(onClick = { onCopy(clip) }, content = ScreenButtonContents.copyToPhoneButton) }
        Toggle("Auto-copy from the PC", state.autoCopy, onAutoCopy)
        state.sending?.let { Progress(it) }
        state.receiving?.let { Progress(it) }
        Button(onClick = onSendClipboard, modifier = Modifier.fillMaxWidth()) { Text("Send clipboard") }
        Button(onClick = onSendFiles, modifier = Modifier.fillMaxWidth()) { Text("Send files") }
        OutlinedButton(onClick = onOpenDownloads, modifier = Modifier.fillMaxWidth()) { Text("Downloads") }
        OutlinedButton(onClick = onShareScreen, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.screenSharing) "Stop sharing screen" else "Share screen")
        }
        OutlinedButton(onClick = onToggleScreenshotSync, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.screenshotSync) "Screenshot sync: on" else "Screenshot sync: off")
        }
        Toggle("Background sync", state.backgroundSync, onBackgroundSync)
        TextButton(onClick = onOpenWebsite, content = ScreenButtonContents.websiteButton)
    }
}

@Composable
private fun ClipboardImage(base64: String) {
    val bitmap = remember(base64) {
        runCatching { Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
    }
    if (bitmap != null) Image(bitmap.asImageBitmap(), "PC clipboard image", Modifier.heightIn(max = 200.dp))
    else Text("An image", color = textMuted)
}

@Composable
internal fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Progress(transfer: Transfer) {
    Text(transfer.label, color = textMuted)
    if (transfer.total > 0) LinearProgressIndicator(progress = { transfer.done.toFloat() / transfer.total }, modifier = Modifier.fillMaxWidth())
    else LinearProgressIndicator(Modifier.fillMaxWidth())
    Spacer(Modifier.padding(2.dp))
}
