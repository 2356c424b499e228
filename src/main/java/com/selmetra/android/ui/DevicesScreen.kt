/*
 * Shows a scrolling device-selection screen driven by DevicesViewModel, whose state flows are
 * collected here and passed down as Compose State objects. On first composition it sets the view
 * model's listener and then starts a scan. Two effects watch view model flags and navigate to the
 * guide or control route, clearing each flag first. A connecting overlay and an error dialog sit
 * over the body, which DevicesScreenContent draws inside an AnimatedContent keyed on whether
 * permissions are missing.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.selmetra.android.R
import com.selmetra.android.data.Screen

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(navController: NavController) {
    val context = LocalContext.current
    // Scoped to this destination's own back stack entry, which the NavHost provides as owner
    val viewModel: DevicesViewModel = viewModel(factory = DevicesViewModelFactory(context.applicationContext as Application))
    // These State holders go to DevicesScreenContent as they are, without unwrapping, so that
    // content reads their values itself.
    val bleDevices = viewModel.devices.collectAsState()
    
    val isScanning = viewModel.isScanning.collectAsState()
    val isConnecting = viewModel.isConnecting.collectAsState()
    val showControlPage = viewModel.showControlPage.collectAsState()
    val alertInfo = viewModel.alertInfo.collectAsState()
    val permissionsMissing = viewModel.permissionsMissing.collectAsState()
    val bleOrGpsDisabled = viewModel.bleOrGpsDisabled.collectAsState()
    // The result is a map from permission name to granted flag. The callback is remembered on
    // viewModel and context, so a new lambda is built only when one of them changes.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = remember(viewModel, context) {
            { result -> viewModel.onPermissionStateUpdated(context, result) }
        }
    )
    val showGuide = viewModel.showGuide.collectAsState()
    
    // Start listening and scanning when the screen is first composed
    LaunchedEffect(true) {
        // The key true never changes, so this runs once per entry into composition, and the
        // listener is always set before the scan starts.
        viewModel.setListener()
        viewModel.scanForDevices()
    }

    // Show the guide when the view model asks for it
    LaunchedEffect(showGuide.value) {
        if (showGuide.value) {
            // Mark guide as shown in DataStore
            context.getDataStore().edit { it[DataStoreKeys.GUIDE_SHOWN] = true }
            viewModel.guideShown()
            navController.navigate(Screen.Guide.route)
        }
    }

    // Navigate to control page when the view model asks for it
    LaunchedEffect(showControlPage.value) {
        if (showControlPage.value) {
            // The flag is reset before navigating so that, when this effect restarts on the false
            // value or the screen is shown again, it does not push Control a second time.
            viewModel.resetShowControlPageBool()
            navController.navigate(Screen.Control.route)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(R.string.select_device), color = MaterialTheme.colorScheme.primary)
                },
                colors = TopAppBarDefaults.topAppBarColors()
            )
        },
        content = { padding ->
            // Show connecting overlay
            if (isConnecting.value) {
                // The dismiss handler does nothing, and back press and outside clicks are turned
                // off, so the overlay stays until isConnecting turns false.
                val dismiss = remember { {} }
                Dialog(
                    onDismissRequest = dismiss,
                    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                ) {
                    Text(text = stringResource(R.string.connecting))
                }
            }
            
            // Show error dialog
            alertInfo.value?.let { error ->
                val bgColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)
                // The OK button and a dismiss request both call hideAlert, and the dialog is drawn
                // only while alertInfo is non-null.
                val dismiss = remember(viewModel) {{viewModel.hideAlert()}}
                AlertDialog(
                    confirmButton = {
                        TextButton(onClick = {viewModel.hideAlert()}) { Text("OK") }
                    },
                    onDismissRequest = dismiss, title = { Text(text =error.title)
                                                          }, text = {
                        Text(error.message)
                    }, containerColor = bgColor)
            }
            
            androidx.compose.animation.AnimatedContent(
                label = "Missing permissions Animation",
                targetState = permissionsMissing.value
            ) { state ->
                // The AnimatedContent state, not the live flag, picks the view, so the outgoing
                // layout keeps its own content during the transition.
                DevicesScreenContent(
                    padding, permissionLauncher, bleOrGpsDisabled, viewModel, bleDevices, navController,
                    isScanning, state
                )
            }
        }
    )
}
