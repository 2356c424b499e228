/*
 * Builds a settings screen for keyboard and brightness options, backed by the app's preferences
 * DataStore. The stored preferences are collected as state, and the brightness switch and slider
 * value are copied into remembered Compose state. Dialog visibility and pro status come from a
 * DisplayViewModel created with the application context. Switch changes go through the view model,
 * which controls two dialogs: a write-settings permission prompt and a general alert.
 */
package com.selmetra.android.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.drateren.composeprefs3.ui.PrefsScreen
import com.drateren.composeprefs3.ui.prefs.SwitchPref
import com.selmetra.android.ui.theme.appThemeColor3

@Composable
fun DisplayScreen(navController: NavController) {
    val context = LocalContext.current
    val dataStore = context.dataStore
    // Wrapping the flow in remember keeps one Flow instance across recompositions, so collection
    // does not restart each time. The null initial value stands for "not loaded yet", which makes
    // both let blocks below skip until the first emission.
    val preferences by remember { dataStore.data }.collectAsState(initial = null)
    val coroutineScope = rememberCoroutineScope()
    // The factory gets the application context, not the composable's context, so the view model is
    // handed no activity-scoped object.
    val application = context.applicationContext as Application
    // viewModel() returns the existing instance for the current ViewModelStoreOwner, so the
    // factory is used only when that owner has no DisplayViewModel yet.
    val viewModel: DisplayViewModel = viewModel(factory = DisplayViewModelFactory(application))
    // Each of these three collected values triggers recomposition when its flow emits, which is
    // how dialogs appear and how the switch handler sees the current pro status.
    val showPermissionDialog by viewModel.showPermissionDialog.collectAsState()
    val alertInfo by viewModel.alertInfo.collectAsState()
    val hasPro by viewModel.hasPro.collectAsState()

    // These starting values match the SwitchPref and stored-slider defaults, so state is consistent
    // before the store has loaded.
    val adjustBrightness = remember { mutableStateOf(false) }
    val adjustmentValue = remember { mutableFloatStateOf(0.25F) }

    // The key names must match the SwitchPref key and the slider's saved key. A missing key leaves the
    // remembered value unchanged, and stored values are reapplied on every recomposition.
    preferences?.let {
        // If the stored value is true, the remembered switch state becomes true even though its
        // starting value was false.
        it[booleanPreferencesKey("adjust_brightness")]?.let { value ->
            adjustBrightness.value = value
        }
    }
    preferences?.let {
        it[floatPreferencesKey("adjust_brightness_value")]?.let { value ->
            adjustmentValue.floatValue = value
        }
    }


    // The top bar's back button pops one entry off the navigation stack rather than navigating to
    // a fixed route.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Display") },
                navigationIcon = {
                    IconButton(onClick = {
                        navController.popBackStack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = appThemeColor3,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }, content = { padding ->

            if (showPermissionDialog) {
                // This dialog is shown while showPermissionDialog is true. The Yes button, the No
                // button and an outside dismissal all call hidePermissionDialog first.
                AlertDialog(
                    onDismissRequest = { viewModel.hidePermissionDialog() },
                    confirmButton = {
                        TextButton(onClick = {
                            // Send user to write settings screen
                            viewModel.hidePermissionDialog()
                            val settingsIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            if (settingsIntent.resolveActivity(context.packageManager) != null) {
                                // The resolveActivity check above keeps startActivity from
                                // throwing ActivityNotFoundException on devices with no handler
                                // for this settings action.
                                context.startActivity(settingsIntent)
                                // The toast is shown right after the settings screen is launched,
                                // so the user knows which toggle to flip there.
                                Toast.makeText(context, "Flip the switch on Write Settings", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, "This device does not support Write Settings, try adjusting brightness in system settings", Toast.LENGTH_LONG).show()
                            }
                        }) {
                            Text("Yes")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            viewModel.hidePermissionDialog()
                        }) { Text("No") }
                    },
                    title = { Text("Settings permission required") },
                    text = {
                        Text("Android requires permission to modify settings such as brightness. Would you like to go to settings now?")
                    },
                    containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
                )
            }
            if (alertInfo != null) {
                // Shown whenever alertInfo is non-null. The title and message slots are each
                // filled only when their field is non-null, so an alert without a title shows just
                // its message.
                AlertDialog(
                    onDismissRequest = { viewModel.hideAlert()      },
                    confirmButton = {
                        TextButton(onClick = {
                            viewModel.hideAlert()
                        }) {
                            Text("OK")
                        }
                    },
                    title = {
                        alertInfo?.title?.let { Text(it) }
                    },
                    text = {
                        alertInfo?.message?.let { Text(it) }
                    },
                    containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
                )
            }

            PrefsScreen(
                dataStore = dataStore,
                modifier = Modifier.padding(padding)
            ) {

                // SwitchPref saves this flag under "display_global_hooks" in the same DataStore.
                // Nothing on this screen reads it back.
                prefsGroup({ Text(text = "Keyboard") }) {
                    prefsItem {
                        SwitchPref(
                            key = "display_global_hooks",
                            title = "Enable Global Hooks",
                            summary = "Bind to system keyboard keys Volume Up / Down to use as Next / Previous slide",
                            defaultValue = false,
                        )
                    }
                }
                prefsGroup({ Text(text = "Brightness") }) {
                    prefsItem {
                        // SwitchPref keeps its own value under "adjust_brightness", the key
                        // mirrored into adjustBrightness above. hasPro is the value collected at
                        // the last recomposition. Without pro, showProDialog runs instead of
                        // adjustBrightnessChanged.
                        SwitchPref(
                            key = "adjust_brightness",
                            title = "Adjust display brightness",
                            summary = "Can change the brightness of your display when playing",
                            defaultValue = false,
                            onCheckedChange = {
                                if (hasPro) {
                                    viewModel.adjustBrightnessChanged(it)
                                } else {
                                    viewModel.showProDialog()
                                }
                            }
                        )
                    }
                    // The slider item gets the same DataStore and coroutine scope plus both
                    // remembered states. Its value and enabled state can therefore track the
                    // stored preferences read above.
                    prefsItem(brightnessSliderItem(viewModel, coroutineScope, dataStore, adjustmentValue, adjustBrightness))
                }
            }
        })
}
