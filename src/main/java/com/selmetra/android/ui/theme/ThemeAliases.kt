/*
 * The lower-case names the screens use for the theme colours of Color.kt and the scheme check of
 * Theme.kt. They stand in their own file: in Color.kt the getters of appThemeColor1 and
 * AppThemeColor1 would clash on the JVM.
 */
package com.selmetra.android.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

val appThemeColor1 = AppThemeColor1
val appThemeColor3 = AppThemeColor3
val appThemeColor4 = AppThemeColor4
val darkGuideBackgroundColor = DarkGuideBackgroundColor
val lightDividerBackgroundColor = LightDividerBackgroundColor
val darkDividerBackgroundColor = DarkDividerBackgroundColor

@Composable
fun isLight(colorScheme: ColorScheme) = colorScheme.isLight()
