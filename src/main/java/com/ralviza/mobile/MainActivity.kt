/*
 * Hosts the Compose UI over AppViewModel and owns the activity-result launchers for file picking,
 * QR scanning, runtime permissions and screen-capture consent. onStart refreshes the state from
 * Prefs and starts the clipboard watch, and onStop stops it. Content shows either the settings
 * page or the main page with its snackbar, account dialog, pairing confirmation and PairStep.
 * invokeCloudAction runs account requests one at a time. pairFromQr checks each address's
 * certificate fingerprint against the QR before completing the pairing.
 */
package com.ralviza.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.ralviza.mobile.data.Prefs
import com.ralviza.mobile.net.Api
import com.ralviza.mobile.net.FoundPc
import com.ralviza.mobile.net.PairingQrParser
import com.ralviza.mobile.net.info
import com.ralviza.mobile.ui.Ink
import com.ralviza.mobile.ui.RalviZaTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Built on first access. onCreate touches it to install askPermission.
     */
    val vm: AppViewModel by ViewModelLazy(
        AppViewModel::class,
        MainActivityViewModelStore(this)::invoke,
        MainActivityViewModelFactory(this)::invoke,
        MainActivityViewModelExtras(null, this)::invoke,
    )

    /**
     * The picked URIs go straight to sendFiles. An empty selection is a no-op there.
     */
    val pickFiles: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { vm.sendFiles(it) }
    /**
     * A cancelled scan has null contents and is ignored.
     */
    private val scanQr = registerForActivityResult(ScanContract()) { result -> result.contents?.let(::pairFromQr) }
    /**
     * Holds the single callback waiting for a permission answer. A newer request replaces it, and
     * it is cleared once answered.
     */
    private var permissionAnswer: ((Boolean) -> Unit)? = null
    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionAnswer?.invoke(granted)
        permissionAnswer = null
    }
    /**
     * Only an accepted consent with data starts the service, which receives the result code and
     * data as extras.
     */
    private val screenConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            ContextCompat.startForegroundService(this, Intent(this, ScreenShareService::class.java)
                .putExtra(ScreenShareService.EXTRA_RESULT_CODE, result.resultCode)
                .putExtra(ScreenShareService.EXTRA_DATA, result.data))
        } else vm.toast("Screen sharing was not allowed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set on every creation because the ViewModel outlives the activity. Without it,
        // permission requests would answer false.
        vm.askPermission = ::askPermission
        setContent { RalviZaTheme { Content() } }
    }

    override fun onStart() {
        super.onStart()
        // Refreshing here picks up changes made while the app was away, such as permissions
        // granted in system settings.
        vm.refreshFromPrefs()
        vm.startWatching()
    }

    override fun onStop() {
        // The watch loop runs only while the activity is started.
        vm.stopWatching()
        super.onStop()
    }

    @Composable
    private fun Content() {
        val uiState = vm.state.collectAsStateWithLifecycle()
        val state = uiState.value
        // These hold across recompositions through remember, not across configuration changes.
        val showSettings = remember { mutableStateOf(false) }
        val showAccount = remember { mutableStateOf(false) }
        val account = remember { CloudAccount(this) }
        val accountDevices = remember { mutableStateOf(listOf<JSONObject>()) }
        val accountBusy = remember { mutableStateOf(false) }
        // A snapshot of the stored email. invokeCloudAction updates it after every account action.
        val accountEmail = remember { mutableStateOf(account.getEmail()) }

        // The settings page replaces the main page, and back returns to it.
        if (showSettings.value) {
            BackHandler { showSettings.value = false }
            activityContent()
        } else {
            // The settings page (activityContent) runs its own companion-service and snackbar effects.
            LaunchedEffect(state.paired, state.backgroundSync, state.foregroundReady) { syncCompanionService(state) }
            val snackbarHostState = remember { SnackbarHostState() }
            // Shows the message and then clears it, so the same text can be shown again later. A
            // new message restarts the effect, which cancels the snackbar on screen.
            LaunchedEffect(state.message) {
                state.message?.let {
                    snackbarHostState.showSnackbar(it)
                    vm.state.update { s -> s.copy(message = null) }
                }
            }
            // RootContent's result is invoked with the Scaffold's inner padding.
            Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }, containerColor = Ink) { inner ->
                RootContent(uiState, this, account, showSettings, showAccount, accountDevices, accountBusy,
                    accountEmail, MainActivity::invokeCloudAction)(inner)
            }
            if (showAccount.value) {
                AlertDialog(
                    onDismissRequest = { showAccount.value = false },
                    confirmButton = { AccountToggleButton(showAccount)() },
                    title = { Text("Google account") },
                    text = { AccountSectionContent(this, account, accountEmail, accountBusy, accountDevices)() },
                )
            }
            // The dialog stays up while a fingerprint is waiting. Dismissing it counts as a
            // rejection.
            state.pairFingerprint?.let { fingerprint ->
                AlertDialog(
                    onDismissRequest = { vm.confirmPair(false) },
                    confirmButton = { ConfirmPairAcceptButton(this)() },
                    dismissButton = { ConfirmPairRejectButton(this)() },
                    title = { Text(if (state.isCloudManaged) "Join Cloud Sync?" else "Pair with ${state.pairPcName}?") },
                    text = { Text("Check that the PC shows this identity:\n$fingerprint") },
                )
            }
        }
        // PairStep is hidden while a fingerprint waits, so the confirmation dialog takes its
        // place.
        if (state.pairing && state.pairFingerprint == null) PairStep(state)
    }

    /** The step where a found PC is picked, or a host and port typed, and the PC's code entered. */
    @Composable
    private fun PairStep(state: UiState) {
        // Picking a found PC hides the address fields. A typed address is used only while nothing
        // is picked.
        var picked by remember { mutableStateOf<FoundPc?>(null) }
        var host by remember { mutableStateOf("") }
        // The port field starts at the default port 42423.
        var port by remember { mutableStateOf("42423") }
        var code by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = vm::cancelPairing,
            title = { Text("Pair with a PC") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.scanning) Text("Looking for PCs\u2026")
                    for (pc in state.found) {
                        TextButton(onClick = { picked = pc }) {
                            Text("${if (picked == pc) "\u25CF " else ""}${pc.name} \u00B7 ${pc.address}")
                        }
                    }
                    if (picked == null) {
                        OutlinedTextField(host, { host = it.trim() }, label = { Text("PC address") }, singleLine = true)
                        // Non-digits are dropped as they are typed.
                        OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = { Text("Port") }, singleLine = true)
                    }
                    // The code keeps at most 6 digits, and Pair is enabled only with exactly 6 and
                    // either a picked PC or a non-blank host.
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, label = { Text("Code shown on the PC") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && code.length == 6 && (picked != null || host.isNotBlank()),
                    onClick = {
                        busy = true
                        val done: (Boolean) -> Unit = { busy = false }
                        picked?.let { vm.pair(it, code, done) } ?: vm.pairManual(host, port.toIntOrNull() ?: 42423, code, done)
                    },
                ) { Text("Pair") }
            },
            dismissButton = { TextButton(onClick = vm::cancelPairing) { Text("Cancel") } },
        )
    }

    /** Runs one account request at a time: busy while it runs, failures as toasts, the email refreshed after. */
    fun invokeCloudAction(busy: MutableState<Boolean>, account: CloudAccount, emailState: MutableState<String?>, action: suspend () -> Unit) {
        // A tap while another action runs is ignored.
        if (busy.value) return
        busy.value = true
        lifecycleScope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                vm.toast(e.message ?: "Account action failed")
            } finally {
                // Sign-in, sign-out and restore change the email and Prefs, so both are read again
                // after every action, including failed ones.
                emailState.value = account.getEmail()
                vm.refreshFromPrefs()
                busy.value = false
            }
        }
    }

    fun scanPairingQr() {
        // Accepts only QR codes and scans without a beep.
        scanQr.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Scan the QR shown on your PC").setBeepEnabled(false))
    }

    /** A QR's host must answer with the certificate whose hash the QR holds; then it pairs. */
    private fun pairFromQr(text: String) {
        // Only parse errors become toasts. Other exceptions are not caught here.
        val qr = try {
            PairingQrParser.parse(text)
        } catch (e: IllegalArgumentException) {
            return vm.toast(e.message ?: "This is not a pairing QR")
        }
        vm.toast("Pairing with ${qr.name.ifBlank { "your PC" }}\u2026")
        lifecycleScope.launch {
            // Hosts are tried in order. An unreachable host is skipped silently, a host with the
            // wrong identity is skipped with a toast, and the first match pairs without the
            // confirmation dialog.
            for (host in qr.hosts) {
                val info = try { Api.info(host, qr.port) } catch (e: Exception) { continue }
                // The fingerprint compare ignores case, so "AB12" matches "ab12".
                if (!info.getString("fingerprint").equals(qr.fingerprint, ignoreCase = true)) {
                    vm.toast("The PC at $host is not the one in the QR")
                    continue
                }
                // The name is the QR's name if set, otherwise the PC's reported name, otherwise
                // the host.
                val pc = FoundPc(info.optString("id"), qr.name.ifBlank { info.optString("name", host) }, host, qr.port)
                // The pairing result is ignored here, since completePair already toasts the
                // outcome.
                return@launch vm.completePair(pc, qr.code, qr.fingerprint) {}
            }
            // Reached only when no host both answered and matched.
            vm.toast("Can't reach the PC in the QR")
        }
    }

    /** Asks for a runtime permission unless it is granted already. */
    private fun askPermission(permission: String, then: (Boolean) -> Unit) {
        // An already granted permission answers true at once without launching the request.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return then(true)
        permissionAnswer = then
        requestPermission.launch(permission)
    }

    /** Starts sharing after the MediaProjection consent, or stops a running share. */
    fun shareScreen() {
        // The same call toggles sharing: a running share is stopped.
        if (ScreenShareService.active.value) {
            stopService(Intent(this, ScreenShareService::class.java))
            return
        }
        if (vm.api() == null) return vm.toast("Pair with a PC first")
        // The consent result arrives in screenConsent.
        screenConsent.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
    }

    fun toggleScreenshotSync() {
        val prefs = Prefs(this)
        // Turning the sync off needs no permission. Turning it on stores whatever the user
        // answers.
        if (prefs.screenshotSync) {
            prefs.screenshotSync = false
            return vm.refreshFromPrefs()
        }
        askPermission(ScreenshotSync.imagePermission()) { granted ->
            prefs.screenshotSync = granted
            // The refresh starts or stops the screenshot sync through ScreenshotSyncHolder.
            vm.refreshFromPrefs()
            vm.toast(if (granted) "Screenshot sync on" else "Allow access to photos for screenshot sync")
        }
    }

    /** The companion service runs when paired, background sync is on and the foreground is ready. */
    fun syncCompanionService(state: UiState) {
        val intent = Intent(this, SyncCompanionService::class.java)
        // Anything short of all three conditions stops the service.
        if (state.paired && state.backgroundSync && state.foregroundReady) ContextCompat.startForegroundService(this, intent)
        else stopService(intent)
    }

    fun accessibilitySettingsIntent() = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

    /**
     * The "package" URI opens this app's own details page in system settings.
     */
    fun appDetailsSettingsIntent() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))

    fun openWebsite() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE)))

    companion object {
        const val WEBSITE = "https://ralviza.com"
    }
}
