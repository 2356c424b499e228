/*
 * Fixed ARGB color constants for the app theme; Theme.kt builds its light and dark Material color
 * schemes from some of them.
 */
package com.selmetra.android.ui.theme

import androidx.compose.ui.graphics.Color

val AppThemeColor1 = Color(0xFFCF3400)
val AppThemeColor2 = Color(0xFFA83210)
val AppThemeColor3 = Color(0xFF80301B)
val AppThemeColor4 = Color(0xFF592112)

val DarkBackgroundColor = Color(0xFF121212)
val NotesColor = Color(0xFFFBB902)
val DarkGuideBackgroundColor = Color(0xFF1C1C1E)
val LightDividerBackgroundColor = Color(0xFFC8C2CC)
val DarkDividerBackgroundColor = Color(0xFF45444B)
