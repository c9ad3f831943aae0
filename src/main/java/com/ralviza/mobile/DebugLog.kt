/*
 * Keeps the last 500 timestamped lines in memory and mirrors each to logcat. Both methods are
 * synchronized, so a reader never sees a half-trimmed queue.
 */
package com.ralviza.mobile

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's own log lines (the last 500), shown by DebugActivity. */
object DebugLog {
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        Log.i("RalviZa", line)
        lines.addLast("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())}  $line")
        // Dropping from the front keeps the newest 500 lines.
        while (lines.size > 500) lines.removeFirst()
    }

    @Synchronized
    fun lines(): List<String> = lines.toList()
}
