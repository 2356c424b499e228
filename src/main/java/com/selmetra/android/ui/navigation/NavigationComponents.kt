/*
 * Builds the app's navigation graph: each Screen route maps to one screen composable, and every
 * screen receives the same controller so it can navigate to the others.
 */
package com.selmetra.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.selmetra.android.data.Screen
import com.selmetra.android.ui.ControlScreen
import com.selmetra.android.ui.CustomizeScreen
import com.selmetra.android.ui.DevicesScreen
import com.selmetra.android.ui.DisplayScreen
import com.selmetra.android.ui.GuideScreen
import com.selmetra.android.ui.ProScreen
import com.selmetra.android.ui.SettingsScreen

@Composable
fun Navigation(modifier: Modifier, navController: NavHostController) {
    // The host opens on the Devices route and applies the caller's modifier to the whole
    // navigation area, not to individual screens.
    NavHost(
        navController = navController,
        startDestination = Screen.Devices.route,
        modifier = modifier
    ) {
        // A route without an entry here cannot be navigated to, so each new Screen needs its own
        // composable line.
        composable(Screen.Devices.route) { DevicesScreen(navController) }
        composable(Screen.Settings.route) { SettingsScreen(navController) }
        composable(Screen.Control.route) { ControlScreen(navController) }
        composable(Screen.Guide.route) { GuideScreen(navController) }
        composable(Screen.Pro.route) { ProScreen(navController) }
        composable(Screen.Customize.route) { CustomizeScreen(navController) }
        composable(Screen.Display.route) { DisplayScreen(navController) }
    }
}
