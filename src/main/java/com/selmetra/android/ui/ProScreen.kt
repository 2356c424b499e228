/*
 * Shows the Pro purchase and tips screen, driven by a ProViewModel built from the Application
 * through ProViewModelFactory. Five flows from the view model (price, tips, loading, alert info
 * and ownership) are collected as state, so each new value recomposes the screen. The screen shows
 * a blocking spinner while loading and an alert while alert info is set. The body is a PrefsScreen
 * with a Pro group and a tips group, and the view model's onDispose runs when the screen leaves
 * composition.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.drateren.composeprefs3.ui.PrefsScreen
import com.selmetra.android.ui.theme.appThemeColor3

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProScreen(navController: NavController) {
    val context = LocalContext.current
    // The data store is only handed to PrefsScreen below; the Pro and tip rows read their state
    // from the view model, not from it.
    val dataStore = context.getDataStore()

    // The factory takes an Application, so the application context is cast; the cast throws
    // ClassCastException if that context is not an Application.
    val application = context.applicationContext as Application

    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory is used only on first creation and recompositions reuse the same view model.
    val viewModel: ProViewModel = viewModel(factory = ProViewModelFactory(application))

    // collectAsState with no initial value is the StateFlow form, so each read starts from the
    // flow's current value instead of a placeholder.
    val proPrice by viewModel.proPrice.collectAsState()
    val tips by viewModel.tips.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val alertInfo by viewModel.alertInfo.collectAsState()
    val hasPro by viewModel.hasPro.collectAsState()

    // Keyed on Unit, so this runs once when the screen enters composition. onDispose is
    // called only when the screen leaves, not on recomposition.
    DisposableEffect(key1 = Unit) {
        onDispose {
            viewModel.onDispose()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProScreenTitle() },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        ProScreenBackIcon()
                    }
                },
                actions = {
                    if (!hasPro)
                        TextButton(onClick = { viewModel.restore() }) {
                            ProScreenRestoreLabel()
                        }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = appThemeColor3,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        },
    ) { paddingValues ->
        // Non-dismissable progress dialog while loading
        if (isLoading) {
            // With an empty onDismissRequest, the dialog goes away only when isLoading turns
            // false.
            Dialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                )
            ) {
                CircularProgressIndicator()
            }
        }
        if (alertInfo != null) {
            // Back, a tap outside and the confirm button all route to hideAlert, which is expected
            // to clear alertInfo and so remove this dialog.
            AlertDialog(
                onDismissRequest = {
                    viewModel.hideAlert()
                },
                confirmButton = {
                    Button(onClick = { viewModel.hideAlert() }) {
                        ProScreenAlertButtonLabel()
                    }
                },
                title = { ProScreenAlertTitle(alertInfo) },
                text = { ProScreenAlertText(alertInfo) },
                containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
            )
        }
        PrefsScreen(
            dataStore = dataStore,
            modifier = Modifier.padding(paddingValues),
        ) {
            prefsGroup(title = { ProScreenProVersionTitle() }) {
                // Once Pro is owned, the group shrinks to the single purchased row; otherwise the
                // purchase row comes first, followed by five feature rows.
                if (hasPro) {
                    prefsItem {
                        ProScreenProPurchasedItem()
                    }
                } else {
                    prefsItem {
                        // The purchase row gets the view model, the context and the current price
                        // rather than reading them itself.
                        ProScreenPurchaseProItem(viewModel, context, proPrice)
                    }
                    prefsItem {
                        ProScreenButtonFeatureItem()
                    }
                    prefsItem {
                        ProScreenCustomizeFeatureItem()
                    }
                    prefsItem {
                        ProScreenMouseFeatureItem()
                    }
                    prefsItem {
                        ProScreenNotesFeatureItem()
                    }
                    prefsItem {
                        ProScreenBrightnessFeatureItem()
                    }
                }
            }
            // The tips group is shown whether or not Pro is owned.
            prefsGroup(title = { ProScreenTipsTitle() }) {
                prefsItem {
                    ProScreenTipButtons(viewModel, context, tips)
                }
            }
        }
    }
}
