/*
 * Holds a PC found on the LAN and its mobile port.
 */
package com.ralviza.mobile.net

data class FoundPc(val id: String, val name: String, val address: String, val mobilePort: Int)
