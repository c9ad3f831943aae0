package com.ralviza.mobile

import org.json.JSONObject

/** Remote control is not supported in this build; every call reports false. */
object PhoneControl {
    /**
     * Callers can check this constant before offering remote control.
     */
    const val supported = false
    fun available() = false
    fun canControl(): Boolean = false
    fun allowSession(allow: Boolean): Boolean = false
    fun perform(gesture: JSONObject): Boolean = false
}
