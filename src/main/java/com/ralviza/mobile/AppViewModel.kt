/*
 * Keeps the app's UI state in a StateFlow that refreshFromPrefs rebuilds from Prefs after every
 * settings or pairing change, and runs pairing, clipboard sync, file transfers and background-sync
 * settings on viewModelScope. Pairing ends in completePair, which writes the PC's address, token
 * and fingerprint to Prefs, refreshes the state and starts the clipboard watch loop. MainActivity
 * starts and stops that loop from onStart and onStop. Messages go through toast, which logs them
 * to DebugLog and sets state.message for the activity to show and clear. The activity must install
 * askPermission, because the default answers false.
 */
package com.ralviza.mobile

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralviza.mobile.data.Prefs
import com.ralviza.mobile.net.Api
import com.ralviza.mobile.net.ClipboardSnapshot
import com.ralviza.mobile.net.Discovery
import com.ralviza.mobile.net.FoundPc
import com.ralviza.mobile.net.RemoteFile
import com.ralviza.mobile.net.pair as pairPinned
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel(private val app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)
    /**
     * Every change goes through update on this flow. The activity clears message through the same
     * flow via state.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: MutableStateFlow<UiState> get() = _state

    /** The step that completes a pairing once its fingerprint is confirmed. */
    internal var pendingPair: (suspend () -> Unit)? = null

    /** Set by the activity: asks the user for a runtime permission, then reports the answer. */
    internal var askPermission: (String, (Boolean) -> Unit) -> Unit = { _, then -> then(false) }
    /**
     * The running clipboard watch loop. startWatching checks isActive, so at most one loop runs,
     * and a loop that ended by itself can be started again.
     */
    private var watchJob: Job? = null

    val deviceName: String get() = prefs.deviceName

    init {
        refreshFromPrefs()
        // Runs for the ViewModel's lifetime and mirrors each screen-share on/off value into
        // screenSharing.
        viewModelScope.launch { ScreenShareService.active.collect { on -> _state.update { it.copy(screenSharing = on) } } }
    }

    fun toast(message: String) {
        DebugLog.add(message)
        _state.update { it.copy(message = message) }
    }

    fun api(): Api? = prefs.api()

    fun refreshFromPrefs() {
        // update starts or stops the screenshot sync as a side effect, so each refresh also
        // re-applies that setting.
        val screenshots = ScreenshotSyncHolder.update(app)
        _state.update {
            it.copy(
                paired = prefs.isPaired,
                pcName = prefs.pcName,
                deviceName = prefs.deviceName,
                status = if (!prefs.isPaired) "Not paired" else if (it.paired) it.status else "Paired with ${prefs.pcName ?: prefs.host}",
                autoCopy = prefs.autoCopy,
                backgroundSync = prefs.backgroundSync,
                foregroundReady = notificationsAllowed(),
                accessibility = accessibilityEnabled(app),
                screenshotSync = screenshots,
                isCloudManaged = CloudAccount(app).getToken() != null,
            )
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so they count as allowed.
     */
    private fun notificationsAllowed() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    // Pairing

    /** Looks for PCs on the LAN and opens the step where one is picked. */
    fun scan() {
        // Setting pairing opens the PairStep dialog at once. scanning shows the searching line
        // until Discovery.scan returns.
        _state.update { it.copy(pairing = true, scanning = true) }
        viewModelScope.launch {
            val found = Discovery.scan()
            // The results replace any earlier list. An empty result leaves the typed-address
            // fields as the way to pair.
            _state.update { it.copy(scanning = false, found = found) }
            if (found.isEmpty()) toast("No PC found. Type its address instead.")
        }
    }

    fun findPeers() = scan()

    /** Opens the pairing step with the address fields. */
    fun beginConnect() = _state.update { it.copy(pairing = true) }

    fun cancelPairing() = _state.update { it.copy(pairing = false, scanning = false) }

    /**
     * onDone reports success or failure to the caller. PairStep uses it to clear its busy flag.
     */
    fun pair(pc: FoundPc, code: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch { pairFoundSuspend(pc, code, onDone) }
    }

    fun pairManual(host: String, port: Int, code: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch { pairManualSuspend(host, port, code, onDone) }
    }

    /**
     * Failures from the pairing request, or a reply without "token", are caught here and reported
     * through toast and onDone(false).
     */
    internal suspend fun completePair(pc: FoundPc, code: String, fingerprint: String, onDone: (Boolean) -> Unit) {
        try {
            // The cloud device id is sent only while a cloud session token is stored. Otherwise an
            // empty string is sent.
            val cloudDevice = CloudAccount(app).takeIf { it.getToken() != null }?.deviceId
            val reply = Api.pairPinned(pc.address, pc.mobilePort, fingerprint, code, prefs.deviceName, cloudDevice ?: "")
            prefs.host = pc.address
            prefs.port = pc.mobilePort
            prefs.token = reply.getString("token")
            prefs.fingerprint = fingerprint
            // The PC's own reported name wins. If it is missing or blank, the name found by
            // discovery or the QR is used.
            prefs.pcName = reply.optString("name").ifBlank { pc.name }
            _state.update { it.copy(pairing = false, found = emptyList()) }
            // Prefs is written before this refresh so the state sees paired=true and gets the
            // "Paired with" status. Watching starts after the token is stored.
            refreshFromPrefs()
            toast("Paired with ${prefs.pcName}")
            startWatching()
            onDone(true)
        } catch (e: Exception) {
            toast(e.message ?: "Pairing failed")
            onDone(false)
        }
    }

    /** Runs the pending pairing when accepted; a rejection pairs nothing. */
    fun confirmPair(accept: Boolean) {
        // pendingPair is taken and cleared before anything runs, so a second confirm cannot run
        // the same pairing twice.
        val pending = pendingPair
        pendingPair = null
        // Clearing the fingerprint closes the confirmation dialog. While pairing is still true,
        // MainActivity shows PairStep again.
        _state.update { it.copy(pairFingerprint = null, pairPcName = null) }
        if (accept && pending != null) viewModelScope.launch { pending() }
    }

    fun rename(name: String) {
        // Blank names are ignored. Names are stored trimmed, so "  Pixel " becomes "Pixel".
        if (name.isBlank()) return
        prefs.deviceName = name.trim()
        refreshFromPrefs()
    }

    /** Forgets the PC: its address, token and identity, and the PCs found before. */
    fun forgetDevice() {
        unpair()
        _state.update { it.copy(found = emptyList()) }
    }

    fun unpair() {
        // The watch loop is stopped before the pairing is cleared, and the shown PC clipboard is
        // dropped with it.
        stopWatching()
        prefs.clearPairing()
        _state.update { it.copy(clipboard = null) }
        refreshFromPrefs()
        toast("Unpaired")
    }

    /** Checks the PC again and brings the status line and its clipboard up to date. */
    fun reconnect() {
        // toast returns Unit, so this elvis shows the message and returns early when there is no
        // pairing.
        val api = api() ?: return toast("Pair with a PC first")
        viewModelScope.launch {
            try {
                val clip = api.clipboard()
                _state.update { it.copy(clipboard = clip, status = "Connected to ${prefs.pcName}") }
            } catch (e: Exception) {
                _state.update { it.copy(status = "Can't reach ${prefs.pcName}: ${e.message}") }
            }
        }
    }

    // Clipboard

    /** While the app is in front: keeps the PC clipboard current from the last seq. */
    fun startWatching() {
        if (watchJob?.isActive == true) return
        watchJob = viewModelScope.launch {
            // since is -1 until the first snapshot. The first call fetches the current clipboard
            // and never auto-copies it. Later calls ask for changes after since, and each new
            // snapshot is copied to the phone when autoCopy is on. Example: the first fetch
            // returns seq 7 and is only shown; watchClipboard(7) returns seq 8, which is copied.
            var since = -1L
            while (isActive) {
                // Without a pairing the loop ends, leaving watchJob finished.
                val api = api() ?: break
                try {
                    val clip = if (since < 0) api.clipboard() else api.watchClipboard(since)
                    _state.update { it.copy(status = "Connected to ${prefs.pcName}") }
                    // A null result keeps since unchanged and asks again at once. The status is
                    // still marked connected.
                    if (clip == null) continue
                    if (since >= 0 && prefs.autoCopy) PhoneClipboard.put(app, clip)
                    since = clip.seq
                    _state.update { it.copy(clipboard = clip) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _state.update { it.copy(status = "Can't reach ${prefs.pcName}: ${e.message}") }
                    // After a failure the loop waits 3 seconds and retries from the same since.
                    delay(3000)
                }
            }
        }
    }

    fun stopWatching() {
        watchJob?.cancel()
        watchJob = null
    }

    fun setAutoCopy(enabled: Boolean) {
        prefs.autoCopy = enabled
        refreshFromPrefs()
    }

    fun copyToPhone(clip: ClipboardSnapshot) {
        // File snapshots are downloaded one by one, and an empty clipboard only shows a message.
        // Any other snapshot is written to the phone clipboard on the IO dispatcher.
        when (clip) {
            is ClipboardSnapshot.Files -> clip.files.forEach { downloadFile(it) }
            is ClipboardSnapshot.Empty -> toast("The PC clipboard is empty")
            else -> viewModelScope.launch(Dispatchers.IO) {
                toast(if (PhoneClipboard.put(app, clip)) "Copied to phone" else "Can't copy to the phone clipboard")
            }
        }
    }

    fun sendPhoneClipboard() {
        val api = api() ?: return toast("Pair with a PC first")
        val item = PhoneClipboard.item(app)
        val uri = item?.uri
        val text = PhoneClipboard.text(app, item)
        if (uri == null && text == null) return toast("The phone clipboard is empty")
        viewModelScope.launch {
            try {
                // An item with a URI is uploaded into the PC clipboard and takes precedence over
                // its text. Otherwise the text is sent.
                if (uri != null) sendImage(api, uri) else api.sendText(text!!)
                toast("Sent to the PC clipboard")
            } catch (e: Exception) {
                toast(e.message ?: "Send failed")
            }
        }
    }

    /**
     * Name and size come from the URI's metadata. An unreadable stream fails with the name, and
     * the content type comes from the content resolver.
     */
    private suspend fun sendImage(api: Api, uri: Uri) {
        val (name, size) = queryMeta(uri, app)
        val input = openClipboardStream(app, uri) ?: throw IllegalStateException("Cannot read $name")
        api.upload(name, size, input, toClipboard = true, contentType = app.contentResolver.getType(uri))
    }

    fun sendTest() {
        val api = api() ?: return toast("Pair with a PC first")
        viewModelScope.launch {
            try {
                api.sendText("Test from ${prefs.deviceName}")
                toast("Test sent")
            } catch (e: Exception) {
                toast(e.message ?: "Send failed")
            }
        }
    }

    /** Cloud queue: puts one item's text on the phone clipboard and takes it off the queue. */
    suspend fun pasteFromCloud(id: String): Boolean {
        val cloud = CloudAccount(app)
        // Returns false when the id is no longer in the queue. The item leaves the queue only
        // after its text is on the phone clipboard.
        val item = cloud.readQueue().firstOrNull { it.optString("id") == id } ?: return false
        PhoneClipboard.putText(app, item.optString("text"))
        cloud.removeQueued(id)
        return true
    }

    /** Puts all queued texts on the phone clipboard and clears the queue. */
    suspend fun pasteAllFromCloud(): Boolean {
        val cloud = CloudAccount(app)
        val items = cloud.readQueue()
        if (items.isEmpty()) return false
        // The texts are joined one per line, so items "a" and "b" give "a\nb". The whole queue is
        // cleared afterwards.
        PhoneClipboard.putText(app, items.joinToString("\n") { it.optString("text") })
        cloud.clearQueue()
        return true
    }

    // Files

    fun sendFiles(uris: List<Uri>) {
        // An empty selection does nothing and shows no message.
        if (uris.isEmpty()) return
        if (api() == null) return toast("Pair with a PC first")
        viewModelScope.launch { SendFilesJob(uris, this@AppViewModel, app).run() }
    }

    fun downloadFile(file: RemoteFile) {
        val api = api() ?: return toast("Pair with a PC first")
        viewModelScope.launch {
            val label = "Downloading ${file.name}"
            try {
                // A null from Downloads.create becomes an exception, so it is reported as "Can't
                // save <name>".
                val pending = Downloads.create(app, file.name) ?: throw IllegalStateException("Can't save ${file.name}")
                _state.update { it.copy(receiving = Transfer(label, 0, file.size)) }
                // The progress callback replaces receiving with the bytes received so far out of
                // file.size.
                api.download(file.id, pending.stream) { got -> _state.update { it.copy(receiving = Transfer(label, got, file.size)) } }
                Downloads.finish(app, pending)
                // Reports the saved file's own name when there is one, since it may differ from
                // the PC's name.
                toast("Saved ${pending.file?.name ?: file.name} to Downloads/RalviZa")
            } catch (e: Exception) {
                toast(e.message ?: "Download failed")
            } finally {
                // Runs on success and failure alike, so the progress indicator always disappears.
                _state.update { it.copy(receiving = null) }
            }
        }
    }

    // Background sync

    fun setBackgroundSync(enabled: Boolean) {
        // MainActivity's effect keyed on backgroundSync starts or stops the companion service
        // after this refresh.
        prefs.backgroundSync = enabled
        refreshFromPrefs()
    }

    fun enableBackgroundSync() = setBackgroundSync(true)

    fun disableBackgroundSync() = setBackgroundSync(false)

    /** Asks for the notification permission where the platform needs one, then is ready. */
    fun enableForegroundSync() {
        // When no permission is needed, the app is marked ready without asking.
        if (notificationsAllowed()) return _state.update { it.copy(foregroundReady = true) }
        askPermission(Manifest.permission.POST_NOTIFICATIONS) { granted ->
            _state.update { it.copy(foregroundReady = granted) }
            if (!granted) toast("Notifications are needed for background sync")
        }
    }

    /**
     * Stops the watch loop when the ViewModel is cleared.
     */
    override fun onCleared() = stopWatching()
}

/** Whether the app's accessibility service is on in the system settings. */
internal fun accessibilityEnabled(ctx: Context): Boolean {
    val me = ComponentName(ctx, ClipboardAccessibilityService::class.java).flattenToString()
    // The setting is a colon-separated list of flattened component names, such as "a/.X:b/.Y", and
    // it can be null when none is enabled.
    val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
    // The comparison ignores case, so an entry that differs only in letter case still counts as
    // enabled.
    return on.split(':').any { it.equals(me, ignoreCase = true) }
}

/** The one ScreenshotSync of the process: it runs while paired with screenshot sync on and allowed. */
internal object ScreenshotSyncHolder {
    /**
     * A process-wide scope on the main thread. SupervisorJob keeps one failed child from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var sync: ScreenshotSync? = null

    fun update(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        // Sync is on only when paired, when the setting is on, and when full media permission is
        // held.
        val on = prefs.isPaired && prefs.screenshotSync && ScreenshotSync.hasFullPermission(ctx)
        // A running sync is left alone. It is built from the application context, so it holds no
        // activity.
        if (on && sync == null) sync = ScreenshotSync(ctx.applicationContext, scope).also { it.start() }
        if (!on) {
            // Turning off stops and drops the instance, so the next "on" builds a fresh one.
            sync?.stop()
            sync = null
        }
        // The result becomes UiState.screenshotSync.
        return on
    }
}
