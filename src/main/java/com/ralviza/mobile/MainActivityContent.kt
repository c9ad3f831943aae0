/*
 * Builds MainActivity's screen from the view model's state flow. It shows each state message as a
 * snackbar and then clears it, and it keeps the companion service in step with the pairing and
 * sync flags. It lays out the top bar and home section, then overlays three dialogs: the settings
 * sheet, the account dialog and the pairing confirmation. The first two are toggled by local
 * remembered flags, and the pairing dialog is driven by state.pairFingerprint. Every account call
 * goes through cloudDo, which ignores new requests while one is running, turns exceptions into
 * toasts and afterwards re-reads the email and the preferences.
 */
package com.ralviza.mobile

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.ralviza.mobile.ui.HomeSection
import com.ralviza.mobile.ui.SettingsSheet
import com.ralviza.mobile.ui.TopBar
import com.ralviza.mobile.ui.ink
import com.ralviza.mobile.ui.muted
import com.ralviza.mobile.ui.softInk
import com.ralviza.mobile.ui.teal
import com.ralviza.mobile.ui.warn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun MainActivity.activityContent() {
    // Collects only while the activity's lifecycle is at least started, so state changes made
    // while it is stopped are picked up on return.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val showSettings = remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // Created once and kept across recompositions by remember, so every dialog action below shares
    // the same CloudAccount.
    val cloud = remember { CloudAccount(this@activityContent) }
    // Read once here, then refreshed in cloudDo's finally block after every account action.
    var email by remember { mutableStateOf(cloud.getEmail()) }
    var cloudBusy by remember { mutableStateOf(false) }
    // Replaced with a new list rather than mutated, so each assignment triggers recomposition of
    // the queue list.
    var cloudItems by remember { mutableStateOf(listOf<JSONObject>()) }
    // Runs one account request at a time; the busy flag blocks overlapping requests.
    fun cloudDo(block: suspend () -> Unit) {
        if (cloudBusy) return
        cloudBusy = true
        // Runs in lifecycleScope, so a pending account call is tied to the activity's lifecycle
        // rather than to this composition.
        lifecycleScope.launch {
            // Falls back to a fixed text when the exception has no message.
            try { block() } catch (e: Exception) { vm.toast(e.message ?: "Account action failed") }
            finally {
                // The finally block runs on success and failure alike, so a failed login still
                // re-reads the email. cloudBusy is cleared last, so buttons re-enable only after
                // the email and prefs are refreshed.
                email = cloud.getEmail()
                vm.refreshFromPrefs()
                cloudBusy = false
            }
        }
    }

    // Keyed on the message, and showSnackbar suspends until the snackbar closes before the message
    // is cleared. Resetting to null lets a repeat of the same text count as a new key. A different
    // message arriving first restarts the effect and cancels the current snackbar.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showSnackbar(it)
            vm.state.update { s -> s.copy(message = null) }
        }
    }

    // Runs on first composition and again whenever any one of the three flags changes.
    LaunchedEffect(state.paired, state.backgroundSync, state.foregroundReady) {
        syncCompanionService(state)
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = ink
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The trailing lambda is the settings action; it only raises the flag checked below.
            TopBar(status = state.status) {
                showSettings.value = true
            }

            // Most callbacks forward straight to the view model; the debug log and settings
            // callbacks start activities instead.
            HomeSection(
                state = state,
                onConnect = vm::beginConnect,
                onReconnect = vm::reconnect,
                onEnableForeground = vm::enableForegroundSync,
                onFindPeers = vm::findPeers,
                onOpenDebugLog = { startActivity(Intent(this@activityContent, DebugActivity::class.java)) },
                onOpenAccessibilitySettings = { startActivity(accessibilitySettingsIntent()) },
                onOpenChromiumAccessibilitySettings = {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    vm.toast(
                        "For Chrome/Firefox: Accessibility → RalviZa Browser URL Fallback → Use service → Allow, then reopen the app."
                    )
                },
                onTest = { vm.sendTest() },
                onEnableSync = {
                    vm.enableBackgroundSync()
                    if (!state.accessibility) {
                        // Checks the accessibility flag from the state of this recomposition. Sync
                        // is enabled first either way, and the settings screen opens only when
                        // accessibility is off.
                        startActivity(accessibilitySettingsIntent())
                    }
                },
                onManageCloud = { showDialog = true },
                onDisableSync = vm::disableBackgroundSync,
                onOpenAppSettings = { startActivity(appDetailsSettingsIntent()) }
            )

            // Takes the leftover vertical space so the content above stays at the top.
            Spacer(Modifier.weight(1f))
        }
    }

    // Unpair closes the sheet itself, while rename and forget leave it open.
    if (showSettings.value) {
        SettingsSheet(
            state = state,
            deviceName = vm.deviceName,
            onRename = vm::rename,
            onForget = vm::forgetDevice,
            onUnpair = {
                vm.unpair()
                showSettings.value = false
            },
            onClose = {
                showSettings.value = false
            }
        )
    }

    // The dialog body is chosen by whether a token exists when the body composes, not by the email
    // variable.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Account") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                }) { Text("Close", color = teal) }
            },
            text = {
                val token = cloud.getToken()
                if (token == null) {
                    // These fields live only inside the signed-out branch, so they reset to empty
                    // whenever that branch leaves the composition, for example after a sign-in.
                    var authEmail by remember { mutableStateOf("") }
                    var password by remember { mutableStateOf("") }
                    var registering by remember { mutableStateOf(false) }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "An account makes streaming behave like Wi-Fi Relay. It is entirely optional.",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        OutlinedTextField(
                            value = authEmail, onValueChange = { authEmail = it },
                            label = { Text("Email") }, singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedTextColor = softInk,
                                unfocusedTextColor = softInk,
                                focusedIndicatorColor = teal,
                                unfocusedIndicatorColor = muted,
                                focusedLabelColor = teal,
                                unfocusedLabelColor = muted
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = password, onValueChange = { password = it },
                            label = { Text("Password") }, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedTextColor = softInk,
                                unfocusedTextColor = softInk,
                                focusedIndicatorColor = teal,
                                unfocusedIndicatorColor = muted,
                                focusedLabelColor = teal,
                                unfocusedLabelColor = muted
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Disabled while busy, and cloudDo would ignore the click anyway.
                        Button(
                            enabled = !cloudBusy,
                            onClick = {
                                cloudDo {
                                    // The email is trimmed but the password is passed unchanged.
                                    // The toast after it is reached only if register or login
                                    // returns without throwing.
                                    if (registering) cloud.register(authEmail.trim(), password)
                                    else cloud.login(authEmail.trim(), password)
                                    vm.toast("Signed in to cloud streaming")
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = teal, contentColor = ink),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (registering) "Create account" else "Sign in") }
                        // The toggle changes only which call the button makes and the labels
                        // shown.
                        TextButton(onClick = { registering = !registering }) {
                            Text(if (registering) "Have an account? Sign in"
                                 else "New here? Create an account", color = muted)
                        }
                    }
                } else {
                    // Loads the queued items each time the signed-in branch opens.
                    LaunchedEffect(token) { cloudDo { cloudItems = cloud.readQueue() } }
                    // Shows the stored email, or a fixed label when none is stored.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(email ?: "Signed in", color = softInk)
                        Text("Queued items",
                            color = softInk,
                            style = MaterialTheme.typography.labelMedium)
                        if (cloudItems.isEmpty()) {
                            Text("Nothing is waiting in your cloud account.", color = muted)
                        } else {
                            // Missing id or text fields read as empty strings through optString.
                            cloudItems.forEach { item ->
                                val id = item.optString("id")
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(item.optString("text"), color = softInk, maxLines = 2)
                                    }
                                    OutlinedButton(
                                        enabled = !cloudBusy,
                                        onClick = {
                                            cloudDo {
                                                // The item is removed from the local list even when
                                                // ok is false; only the toast depends on it. For
                                                // example, a failed copy of item "a" still hides "a"
                                                // until the queue is read again. If the call throws,
                                                // the list is left unchanged.
                                                val ok = vm.pasteFromCloud(id)
                                                // Removes every entry whose id matches, so duplicate
                                                // ids disappear together.
                                                cloudItems = cloudItems.filterNot {
                                                    it.optString("id") == id
                                                }
                                                if (ok) vm.toast("Put on clipboard — ready to paste")
                                            }
                                        }
                                    ) { Text("Copy") }
                                }
                            }
                            OutlinedButton(
                                enabled = !cloudBusy,
                                onClick = {
                                    cloudDo {
                                        // After the bulk paste, the queue is read again from the
                                        // account instead of being emptied locally.
                                        val ok = vm.pasteAllFromCloud()
                                        cloudItems = cloud.readQueue()
                                        if (ok) vm.toast("Put on clipboard and cleared your queue")
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("Clear queue and keep copy") }
                        }
                        // Signing out leaves the dialog open; once getToken returns null on
                        // recomposition, the sign-in form appears in its place.
                        TextButton(onClick = {
                            cloudDo {
                                cloud.logout()
                                // Cleared locally so stale items are not shown if the dialog is
                                // reopened.
                                cloudItems = emptyList()
                                vm.toast("Account signed out")
                            }
                        }) { Text("Sign out", color = warn) }
                    }
                }
            }
        )
    }

    // Shown while a fingerprint is pending. Dismissing it counts the same as Reject.
    state.pairFingerprint?.let { fingerprint ->
        AlertDialog(
            onDismissRequest = { vm.confirmPair(false) },
            confirmButton = {
                TextButton(onClick = { vm.confirmPair(true) }) {
                    Text("Confirm", color = teal)
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.confirmPair(false) }) {
                    Text("Reject", color = warn)
                }
            },
            title = { Text(if (state.isCloudManaged) "Join Cloud Sync?" else "Pair devices?") },
            text = {
                Text(fingerprint)
            }
        )
    }

}
