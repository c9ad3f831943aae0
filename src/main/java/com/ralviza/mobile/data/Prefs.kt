package com.ralviza.mobile.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.ralviza.mobile.net.Api

/** The app's settings and the paired PC, kept in SharedPreferences. */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var host: String?
        get() = sp.getString("host", null)
        set(v) = sp.edit().putString("host", v).apply()
    var port: Int
        get() = sp.getInt("port", 42423)
        set(v) = sp.edit().putInt("port", v).apply()
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var fingerprint: String?
        get() = sp.getString("fingerprint", null)
        set(v) = sp.edit().putString("fingerprint", v).apply()
    var pcName: String?
        get() = sp.getString("pcName", null)
        set(v) = sp.edit().putString("pcName", v).apply()
    val isPaired: Boolean get() = host != null && token != null

    /** The paired PC's API, or null when no PC is paired. */
    fun api(): Api? = if (isPaired) Api(host!!, port, token, fingerprint) else null

    /** The name this phone gives itself when pairing. */
    var deviceName: String
        get() = sp.getString("deviceName", null) ?: Build.MODEL ?: "Phone"
        set(v) = sp.edit().putString("deviceName", v).apply()
    var autoCopy: Boolean
        get() = sp.getBoolean("autoCopy", false)
        set(v) = sp.edit().putBoolean("autoCopy", v).apply()
    var backgroundSync: Boolean
        get() = sp.getBoolean("backgroundSync", false)
        set(v) = sp.edit().putBoolean("backgroundSync", v).apply()
    var screenshotSync: Boolean
        get() = sp.getBoolean("screenshotSync", false)
        set(v) = sp.edit().putBoolean("screenshotSync", v).apply()

    /** Forgets the PC: its address, token and identity. */
    fun clearPairing() {
        sp.edit().remove("host").remove("port").remove("token").remove("fingerprint").remove("pcName").apply()
    }

    companion object {
        const val NAME = "ralviza"
        /** The app's own settings that a cloud backup covers (not the PC pairing). */
        val BACKUP_KEYS = listOf("deviceName", "autoCopy", "backgroundSync", "screenshotSync")
    }
}
