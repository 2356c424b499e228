/*
 * Picks the Material color scheme from a stored "design" preference and the system dark-mode flag,
 * then wraps content in MaterialTheme with it. The DataStore Flow is collected into Compose state,
 * so a changed preference recomposes the theme. Before the first value arrives, design "0" follows
 * the system setting. Below Android 15 the system bars are tinted too.
 */
package com.selmetra.android.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.selmetra.android.ui.getDataStore

private val LightColorPalette = lightColorScheme(
    primary = AppThemeColor2,
    onPrimary = Color.White,
    primaryContainer = AppThemeColor3,
    secondary = Color.White,
    onSecondary = Color.Black,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black
)

private val DarkColorPalette = darkColorScheme(
    primary = AppThemeColor1,
    onPrimary = Color.Black,
    primaryContainer = AppThemeColor3,

    secondary = Color.White,
    onSecondary = Color.Black,

    background = DarkBackgroundColor,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White
)

@Composable
fun SelmeTraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one Flow across recompositions; collection starts at null, so no preference
    // is applied on the first frame.
    val designData = remember {
        getDataStore(context).data
    }.collectAsState(initial = null)
    var design by remember {
        mutableStateOf("0")
    }
    // Only a present key overwrites design; a null snapshot or a missing key keeps the previous
    // value, initially "0".
    designData.value?.let {
        it[stringPreferencesKey("design")]
    }?.let {
        design = it
    }
    // "0" follows darkTheme, "1" forces light, "2" forces dark, and any other stored string falls
    // back to light.
    val colorScheme = when (design) {
        "0" -> if (darkTheme) DarkColorPalette else LightColorPalette
        "1" -> LightColorPalette
        "2" -> DarkColorPalette
        else -> LightColorPalette
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // System bars are only colored explicitly below Android 15
        val systemUiController = rememberSystemUiController()
        // Reapplied after every successful composition; false asks for light bar icons.
        SideEffect {
            systemUiController.setSystemBarsColor(AppThemeColor3, false)
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes,
        content = content
    )
}

/**
 * A scheme counts as light exactly when its background is pure white, which holds for
 * LightColorPalette but not DarkColorPalette.
 */
@Composable
fun ColorScheme.isLight() = background == Color.White
