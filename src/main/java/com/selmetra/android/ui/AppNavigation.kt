/*
 * Creates the navigation controller and passes it to Navigation, which hosts the destinations.
 * Shows a bottom bar with Devices and Settings only while the current route is one of those two.
 * The bar reads the current route from the back stack as Compose state, so each navigation
 * recomposes it and updates its visibility and selection.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.selmetra.android.R
import com.selmetra.android.data.Screen
import com.selmetra.android.ui.navigation.Navigation

/**
 * The app's shell: the navigation host and a bottom bar for the two top-level destinations,
 * Devices and Settings. The bar shows only on those two; the other screens fill the window and
 * bring their own way back.
 */
@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // Collected as Compose state, so each back stack change recomposes this function. The bar's
    // visibility and its selected item then follow the new route.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null before the graph shows its first destination. Null matches no bar item, so the bar
    // stays hidden in that case.
    val currentRoute = backStackEntry?.destination?.route
    // Each entry holds a route, a label string resource and an icon, in the order the forEach
    // below destructures them.
    val barItems = listOf(
        Triple(Screen.Devices.route, R.string.select_device, Icons.Default.Home),
        Triple(Screen.Settings.route, R.string.settings, Icons.Default.Settings)
    )

    // The content gets the Scaffold padding and consumes those insets, so Navigation's screens do
    // not add the same insets a second time.
    Scaffold(
        bottomBar = {
            if (barItems.any { it.first == currentRoute }) {
                NavigationBar {
                    barItems.forEach { (route, label, icon) ->
                        NavigationBarItem(
                            selected = currentRoute == route,
                            onClick = {
                                navController.navigate(route) {
                                    // One copy of each top-level destination, its state kept
                                    // while the other is shown.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        // Saves the state of the destinations being popped, so
                                        // restoreState can bring it back when that tab is chosen
                                        // again.
                                        saveState = true
                                    }
                                    // Tapping the tab that is already on top does not push a
                                    // second copy of it.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(stringResource(label)) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        Navigation(
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
            navController = navController
        )
    }
}
