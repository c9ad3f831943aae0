/*
 * Draws the account section as a scrolling column. It has two states, chosen by whether emailState
 * holds an address: signed out shows a single sign-in button, and signed in shows account actions,
 * the device list and sign-out and delete buttons. Every cloud operation goes through
 * activity.invokeCloudAction with the same account, emailState and accountBusy, plus an action
 * from the matching builder. While accountBusy is true, every button is disabled. The three
 * MutableState values are shared with the caller, so writes made here recompose any other reader.
 */
package com.ralviza.mobile

import android.app.AlertDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A null emailState means signed out. accountDevices holds JSON objects read through the "name",
 * "platform" and "revoked" keys.
 */
internal class AccountSectionContent(private val activity: MainActivity, private val account: CloudAccount, private val emailState: MutableState<String?>, private val accountBusy: MutableState<Boolean>, private val accountDevices: MutableState<List<JSONObject>>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.verticalScroll(rememberScrollState())) {
        val signedInEmail = emailState.value
        // When no email is stored, the sign-in prompt is shown in place of the address.
        Text(signedInEmail ?: "Sign in to remember your devices and back up preferences. Clipboard, files and screen frames stay on your LAN.")
        Spacer(Modifier.height(12.dp))
        // This re-reads emailState.value, but it is the same read in the same composition as
        // signedInEmail, so the text and the branch always agree.
        if (emailState.value == null) {
            // Only this action builder receives the Column scope. The label switches to "Signing
            // in…" and the button disables while accountBusy is set, so a second tap cannot start
            // a second call.
            Button(onClick = { activity.invokeCloudAction(accountBusy, account, emailState, signInAction(account, activity, this@Column, accountDevices)) }, enabled = !accountBusy.value) { Text(if (accountBusy.value) "Signing in\u2026" else "Sign in") }
        } else {
            TextButton(onClick = { activity.invokeCloudAction(accountBusy, account, emailState, refreshAction(account, accountDevices)) }, enabled = !accountBusy.value, content = ButtonLabels.refreshDevices)
            TextButton(onClick = { activity.invokeCloudAction(accountBusy, account, emailState, restoreAction(account, activity)) }, enabled = !accountBusy.value, content = ButtonLabels.restorePreferences)
            TextButton(onClick = { activity.invokeCloudAction(accountBusy, account, emailState, backupAction(account, activity)) }, enabled = !accountBusy.value, content = ButtonLabels.backUpPreferences)
            // optString gives "" and optBoolean gives false for a missing key, so a device with no
            // "revoked" field is listed as active.
            for (device in accountDevices.value) {
                Text("${device.optString("name")} · ${device.optString("platform")}${if (device.optBoolean("revoked")) " · revoked" else ""}")
                // Only active devices get a revoke button. The revoke action runs only from the
                // dialog's positive button; Cancel has a null listener and just closes the dialog.
                if (!device.optBoolean("revoked")) TextButton(onClick = { AlertDialog.Builder(activity).setTitle("Revoke ${device.optString("name")}?").setMessage("It will disconnect when it next contacts your account. Local files are kept.").setNegativeButton("Cancel", null).setPositiveButton("Revoke") { _, _ -> activity.invokeCloudAction(accountBusy, account, emailState, revokeAction(account, device, accountDevices)) }.show() }, enabled = !accountBusy.value, content = ButtonLabels.revoke)
            }
            // Sign-out bypasses invokeCloudAction: it calls account.signOut and clears the email
            // and device list directly, which returns the screen to the signed-out branch.
            TextButton(onClick = { account.signOut(); emailState.value = null; accountDevices.value = emptyList() }, enabled = !accountBusy.value, content = ButtonLabels.signOut)
            // Deletion needs the same confirmation step as revoke before deleteAction is handed to
            // invokeCloudAction.
            TextButton(onClick = { AlertDialog.Builder(activity).setTitle("Delete your RalviZa account?").setMessage("This permanently deletes your cloud device list, preference backups and RalviZa sign-in. Your Google account and downloaded files are kept. You will verify the same Google account before deletion.").setNegativeButton("Cancel", null).setPositiveButton("Delete account") { _, _ -> activity.invokeCloudAction(accountBusy, account, emailState, deleteAction(account, activity, accountDevices)) }.show() }, enabled = !accountBusy.value, content = ButtonLabels.deleteAccount)
        }
        }
    }
}
