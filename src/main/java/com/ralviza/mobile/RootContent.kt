/*
 * Builds the root screen by cross-fading between the home screen when the state reports a pairing
 * and the pairing screen when it does not. Each composition reads the shared UiState and turns
 * screen callbacks into calls on the activity, on its view model, or on the MutableState holders
 * passed in. Opening the account sets showAccount. Only when the account has an e-mail does it
 * also load the device list through cloudAction into accountDevices.
 */
package com.ralviza.mobile

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.ralviza.mobile.ui.HomeScreen
import com.ralviza.mobile.ui.PairScreen
import org.json.JSONObject

/**
 * Keeps no state of its own: every holder is passed in, so writes made here land in state shared
 * with the caller.
 */
internal class RootContent(
    private val state: State<UiState>,
    private val activity: MainActivity,
    private val account: CloudAccount,
    private val showSettings: MutableState<Boolean>,
    private val showAccount: MutableState<Boolean>,
    private val accountDevices: MutableState<List<JSONObject>>,
    private val accountBusy: MutableState<Boolean>,
    private val accountEmail: MutableState<String?>,
    // Runs a cloud account request while tracking the busy and e-mail state.
    private val cloudAction: (MainActivity, MutableState<Boolean>, CloudAccount, MutableState<String?>, suspend () -> Unit) -> Unit
) {

    @Composable
    operator fun invoke(inner: PaddingValues) {
        // Reading state.value here subscribes this composition, so a change in pairing starts a
        // fade to the other screen.
        val paired = state.value.paired
        // Each fade lasts 320 milliseconds.
        val animSpec = tween<Float>(320)
        // Fills the available space, then insets by the given padding.
        val contentMod = Modifier.Companion.fillMaxSize().padding(inner)
        // While fading, both the old and new `showHome` values are composed, and both screens read
        // the current `state.value`.
        Crossfade(
            targetState = paired, modifier = contentMod,
            animationSpec = animSpec, label = "root",
            content = { showHome ->
                if (showHome) {
                    // Each action is routed to the activity or its view model, and the file picker
                    // accepts any MIME type.
                    HomeScreen(
                        state = state.value,
                        onCopy = { activity.vm.copyToPhone(it) },
                        onSendClipboard = { activity.vm.sendPhoneClipboard() },
                        onSendFiles = { activity.pickFiles.launch(arrayOf("*/*")) },
                        onOpenRemote = { activity.vm.downloadFile(it) },
                        onSettings = { showSettings.value = true },
                        onOpenDownloads = {
                            if (!Downloads.openFolder(activity)) {
                                // Shown only when openFolder returns false, telling the user where
                                // to find the folder by hand.
                                activity.vm.toast("Open Downloads / RalviZa in your Files app")
                            }
                        },
                        onShareScreen = { activity.shareScreen() },
                        onToggleScreenshotSync = { activity.toggleScreenshotSync() },
                        onOpenAccount = {
                            showAccount.value = true
                            if (account.email != null) {
                                // Skipped without an e-mail, so a signed-out account opens the
                                // panel with accountDevices left unchanged.
                                cloudAction(activity, accountBusy, account, accountEmail) {
                                    accountDevices.value = account.listDevices()
                                }
                            }
                        },
                        onOpenWebsite = { activity.openWebsite() },
                        onAutoCopy = AutoCopyToggle(activity.vm),
                        onBackgroundSync = BackgroundSyncToggle(activity.vm)
                    )
                } else {
                    // Shown while unpaired. Pairing can start from an invite scan or a QR code,
                    // and the account panel is reachable from here too.
                    PairScreen(
                        state = state.value,
                        onPairInvite = { activity.vm.scan() },
                        onPairQr = { activity.scanPairingQr() },
                        onOpenAccount = {
                            showAccount.value = true
                            if (account.email != null) {
                                // Same account flow as on the home screen, so a change to one
                                // should be mirrored in the other.
                                cloudAction(activity, accountBusy, account, accountEmail) {
                                    accountDevices.value = account.listDevices()
                                }
                            }
                        },
                        onOpenWebsite = { activity.openWebsite() }
                    )
                }
            }
        )
    }
}
