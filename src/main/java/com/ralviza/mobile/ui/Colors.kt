package com.ralviza.mobile.ui

import androidx.compose.ui.graphics.Color

// The names the screens use for the theme's colours.
val accent = Accent
val textMuted = TextMuted
val ink = Ink
val muted = TextMuted
val softInk = TextPrimary
val teal = Color(0xFF2DD4BF)
val warn = Color(0xFFFBBF24)
