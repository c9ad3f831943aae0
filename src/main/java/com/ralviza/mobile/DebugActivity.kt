/*
 * Shows a copy of DebugLog's lines taken once in onCreate, in a scrolling column under a title.
 * Lines logged while the screen is open appear only after the activity is created again.
 */
package com.ralviza.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralviza.mobile.ui.RalviZaTheme

/** Shows the app's own log lines. */
class DebugActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read outside setContent, so recomposition reuses this copy instead of reading the log
        // again.
        val lines = DebugLog.lines()
        setContent {
            RalviZaTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                        Text("Debug log", style = MaterialTheme.typography.titleMedium)
                        // With no lines, only this placeholder shows under the title.
                        if (lines.isEmpty()) Text("Nothing logged yet")
                        lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}
