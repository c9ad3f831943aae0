package com.ralviza.mobile.net

/** A failed pairing; [retryable] when the PC failed on its side (HTTP 5xx). */
class PairException(message: String, val retryable: Boolean = false) : Exception(message)
