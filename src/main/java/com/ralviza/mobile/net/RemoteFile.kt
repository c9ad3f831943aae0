package com.ralviza.mobile.net

/** Metadata of one remote file. */
data class RemoteFile(val id: String, val name: String, val size: Long)
