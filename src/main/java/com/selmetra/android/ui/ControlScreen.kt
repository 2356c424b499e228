/*
 * Renders the presentation remote page and connects its controls to ControlViewModel. Each value
 * the page shows is collected from the view model as state, and taps, long presses, pad gestures
 * and volume keys go back to the view model. Work tied to the screen's lifetime runs in effects
 * keyed on the values it follows: the keep-screen-on window flag, the system brightness, a battery
 * receiver and the first focus request. Flags remembered on this screen drive the disconnect and
 * step-distance dialogs. Flags held by the view model drive the laser pointer, disconnected and
 * outdated dialogs.
 */
package com.selmetra.android.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.VibratorManager
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.SoundEffectConstants
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.selmetra.android.R
import com.selmetra.android.data.ControlButton
import com.selmetra.android.extensions.findActivity
import com.selmetra.android.ui.theme.NotesColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The remote control page: the stored control buttons, the notes panel, the laser pointer dialog
 * and the disconnect dialogs. The back key asks before disconnecting.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ControlScreen(navController: NavController) {
    val context = LocalContext.current
    val view = LocalView.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Scoped to the current navigation entry, so the same view model lasts across recompositions
    // and configuration changes of this screen.
    val viewModel: ControlViewModel = viewModel()

    // The value stays null until the repository has loaded the buttons.
    val allButtons = viewModel.allButtons.observeAsState().value
    // Sorted by the stored position, so the grid follows the user's order. Before loading, the
    // empty list leaves the grid blank.
    val buttons = allButtons?.sortedBy { it.position } ?: emptyList()
    // These four are kept as State objects rather than delegated values, because the effects and
    // the click handlers below read .value when they run. They then see the current value, not the
    // value at composition.
    val hasPro = viewModel.hasPro.collectAsState()
    val useHapticFeedback = viewModel.useHapticFeedback.collectAsState()
    val useVolumeButtons = viewModel.useVolumeButtons.collectAsState()
    val keepScreenActive = viewModel.keepScreenActive.collectAsState()
    val adjustBrightness = viewModel.adjustBrightness.collectAsState()
    val useCustomPageColor by viewModel.useCustomPageColor.collectAsState()
    val customPageColorHex by viewModel.customPageColorHex.collectAsState()
    val showLaserpointerDialog by viewModel.showLaserpointerDialog.collectAsState()
    val laserpointerPixelDistance by viewModel.laserpointerPixelDistance.collectAsState()
    val showDisconnectedDialog by viewModel.showDisconnectedDialog.collectAsState()
    val showDesktopOutdatedDialog by viewModel.showDesktopOutdatedDialog.collectAsState()
    val showNotes by viewModel.showNotes.collectAsState()
    val noteTextData by viewModel.noteTextData.collectAsState()
    val noteDataReceiving by viewModel.noteDataReceiving.collectAsState()
    val noteFontSize by viewModel.noteFontSize.collectAsState()
    val currentNoteIndex by viewModel.currentNoteIndex.collectAsState()
    val slidesCount by viewModel.slidesCount.collectAsState()

    // Local UI flags. They survive recomposition but not leaving the screen, unlike the view
    // model's dialog flags.
    val showDisconnectAlert = remember { mutableStateOf(false) }
    val showDistanceAlert = remember { mutableStateOf(false) }
    val hasShownBatteryAlert = remember { mutableStateOf(false) }
    // Holds the brightness read before this screen changed it. It stays 0 when the brightness
    // effect never runs.
    val lastBrightness = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }

    // A Pro user's stored list that is empty or lacks buttons is filled with the defaults.
    LaunchedEffect(allButtons) {
        // Pro is read here but is not a key, so a change in Pro alone does not rerun this check.
        // The check runs only when the loaded list changes.
        if (allButtons != null && hasPro.value && allButtons.size < ControlButton.defaultButtons.size) {
            viewModel.onButtonsInvalid()
        }
    }
    LaunchedEffect(keepScreenActive.value) {
        // With no Activity behind the context, the window is null and the null-aware calls below
        // do nothing.
        val window = context.findActivity()?.window
        if (keepScreenActive.value) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // The brightness before this screen is kept for ControlScreenDispose to restore.
    LaunchedEffect(hasPro.value, adjustBrightness.value) {
        // Runs only when the app may write system settings. Otherwise no setting changes and
        // lastBrightness keeps its old value.
        if (hasPro.value && adjustBrightness.value && Settings.System.canWrite(context)) {
            lastBrightness.intValue = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            // Automatic brightness mode is switched off first, so the level written next is the
            // one the screen uses.
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            // Scaled by 250 as on the display page, so 0.25 is written as 62.
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                (250.0f * viewModel.savedBrightness.value).toInt()
            )
        }
    }
    DisposableEffect(Unit) {
        // VibratorManager exists only from Android 12 (API 31, S). On older versions the receiver
        // gets null instead.
        val vibratorManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)
        } else null
        val batteryBroadcastReceiver = BatteryBroadcastReceiver(
            coroutineScope, hasShownBatteryAlert, snackbarHostState, context.applicationContext, vibratorManager
        )
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered, not only on the next change.
        context.registerReceiver(batteryBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The effect must return a DisposableEffectResult, so whatever cleanup
        // ControlScreenDispose builds runs when this screen leaves composition. It gets the
        // receiver registered above and the states it needs.
        ControlScreenDispose(context, batteryBroadcastReceiver, keepScreenActive, hasPro, adjustBrightness, lastBrightness)
    }
    LaunchedEffect(Unit) {
        // Key events reach onKeyEvent only on the focused node or its ancestors. So the Scaffold
        // is made focusable and asked for focus once, which lets the volume keys work.
        requestFocusOnce(focusRequester)
    }
    // A note moved to (by the note buttons or the slide buttons) is asked for while notes show.
    LaunchedEffect(currentNoteIndex) {
        // showNotes is read but is not a key. A note change while notes are hidden asks for
        // nothing.
        if (showNotes) viewModel.requestCurrentNote()
    }
    // The system back gesture does not leave the screen. It opens the disconnect confirmation.
    BackHandler {
        showDisconnectAlert.value = true
    }

    // The stored text is the eight AARRGGBB digits. With the leading # added, as parseColor needs,
    // FF336699 becomes an opaque colour with red 0x33, green 0x66 and blue 0x99.
    val pageColor = if (useCustomPageColor && customPageColorHex != null) {
        Color(android.graphics.Color.parseColor("#$customPageColorHex"))
    } else {
        MaterialTheme.colorScheme.background
    }

    // onKeyEvent is placed before focusRequester and focusable, which makes it an ancestor of the
    // focus target, so it sees the keys that node receives.
    Scaffold(
        modifier = Modifier
            .onKeyEvent(VolumeKeyHandler(viewModel, hasPro, useVolumeButtons))
            .focusRequester(focusRequester)
            .focusable(),
        containerColor = pageColor,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.presentation)) },
                actions = {
                    IconButton(onClick = { viewModel.toggleNotes() }) {
                        // The icon and its description show what a tap will do, so they switch
                        // with the current notes visibility.
                        Icon(
                            painter = painterResource(
                                if (showNotes) R.drawable.speaker_notes_off else R.drawable.speaker_notes
                            ),
                            contentDescription = if (showNotes) "Hide notes" else "Show notes"
                        )
                    }
                    TextButton(onClick = { showDisconnectAlert.value = true }) {
                        Text(stringResource(R.string.disconnect))
                    }
                }
            )
        }
    ) { paddings ->
        Column(
            Modifier
                .padding(paddings)
                .fillMaxSize()
        ) {
            // The notes panel and the grid each have weight 1f. When notes show they split the
            // height evenly; otherwise the grid takes all of it.
            if (showNotes) {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(10.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(NotesColor)
                        .padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The arrows change the note shown; they do not send slide commands
                        // themselves.
                        IconButton(onClick = {
                            PreviousNoteClick(
                                coroutineScope, viewModel, view, hasPro, snackbarHostState, context, useHapticFeedback
                            ).invoke()
                        }) {
                            Icon(painterResource(R.drawable.arrow_left_circle), contentDescription = "Previous note")
                        }
                        IconButton(onClick = { viewModel.decreaseNoteFont() }) {
                            Icon(painterResource(R.drawable.text_decrease), contentDescription = "Smaller note text")
                        }
                        // The index is zero-based, so the spoken text adds one. Index 0 of 12
                        // slides is read as Note 1 of 12.
                        HorizontalCollapsingPagerIndicator(
                            modifier = Modifier.semantics {
                                contentDescription = "Note ${currentNoteIndex + 1} of $slidesCount"
                            },
                            currentItem = currentNoteIndex,
                            itemCount = slidesCount
                        )
                        IconButton(onClick = { viewModel.increaseNoteFont() }) {
                            Icon(painterResource(R.drawable.text_increase), contentDescription = "Larger note text")
                        }
                        IconButton(onClick = {
                            NextNoteClick(
                                coroutineScope, viewModel, view, hasPro, snackbarHostState, context, useHapticFeedback
                            ).invoke()
                        }) {
                            Icon(painterResource(R.drawable.arrow_right_circle), contentDescription = "Next note")
                        }
                    }
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                    ) {
                        // There are three cases in turn: a spinner while chunks are still
                        // arriving, a placeholder when no note bytes are held, and otherwise the
                        // bytes decoded as UTF-8 at the chosen font size.
                        if (noteDataReceiving) {
                            CircularProgressIndicator(
                                Modifier.semantics { contentDescription = "Loading notes" }
                            )
                        } else if (noteTextData.isEmpty()) {
                            Text(stringResource(R.string.presenter_notes_here), color = Color.Black)
                        } else {
                            Text(noteTextData.toString(Charsets.UTF_8), fontSize = noteFontSize, color = Color.Black)
                        }
                    }
                }
            }
            // Two fixed columns, so the eight default buttons fill four rows.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .weight(1f)
                    .padding(10.dp)
            ) {
                // The click state is remembered per grid slot, so each tile animates on its own.
                itemsIndexed(buttons) { index, button ->
                    val clickState = remember { mutableStateOf(ClickState.Idle) }
                    // Shrinks the tile to 90% while pressed and animates it back to full size on
                    // release.
                    val scale by animateFloatAsState(
                        if (clickState.value == ClickState.Pressed) 0.9f else 1f,
                        label = "Bounce click"
                    )
                    Box(
                        Modifier
                            .padding(8.dp)
                            .height(100.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            }
                            .clip(RoundedCornerShape(20.dp))
                            .background(button.color)
                            .pointerInput(Unit) {
                                // Keyed on Unit, so this loop starts once per tile and then waits
                                // for one press after another without a new gesture block.
                                while (true) awaitBounceClick(clickState)
                            }
                            .combinedClickable(
                                onClick = {
                                    ListButtonClick(
                                        buttons, index, coroutineScope, viewModel, view, hasPro,
                                        snackbarHostState, context, useHapticFeedback
                                    ).invoke()
                                },
                                onLongClick = {
                                    ListButtonLongClick(
                                        buttons, index, coroutineScope, viewModel, view, hasPro,
                                        snackbarHostState, context, useHapticFeedback
                                    ).invoke()
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(button.iconId),
                            contentDescription = button.iconDescription,
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }

    // usePlatformDefaultWidth is false, so the dialog width comes from fillMaxWidth and its
    // padding, not from the platform's narrower default.
    if (showLaserpointerDialog) {
        Dialog(
            onDismissRequest = { viewModel.hidePointerDialog() },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .padding(15.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.mouse_click_guide))
                // Two separate pointerInput blocks, so the drag detector and the tap detector each
                // see every event on the pad.
                Box(
                    Modifier
                        .padding(vertical = 10.dp)
                        .fillMaxWidth()
                        .height(300.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .semantics { contentDescription = "Laser pointer pad" }
                        .pointerInput(Unit) { detectControlDrags(viewModel) }
                        .pointerInput(Unit) { detectControlTaps(viewModel, view, useHapticFeedback) }
                )
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // toInt cuts off the fraction, so a stored 42.7 shows as 42.
                    Text("${stringResource(R.string.step_distance)}: ${laserpointerPixelDistance.toInt()}")
                    TextButton(onClick = { showDistanceAlert.value = true }) {
                        Text(stringResource(R.string.adjust))
                    }
                }
                Button(onClick = { viewModel.hidePointerDialog() }) {
                    Text(stringResource(R.string.done))
                }
            }
            // Drawn inside the pointer Dialog, so the distance alert appears above the pad and is
            // removed with it.
            if (showDistanceAlert.value) {
                DistanceAlert(laserpointerPixelDistance, showDistanceAlert, snackbarHostState)
            }
        }
    }

    // Closing the dialog only clears the local flag. ConfirmDisconnectButton gets the view model
    // and the navController, while the cancel button gets only the flag.
    if (showDisconnectAlert.value) {
        AlertDialog(
            onDismissRequest = { showDisconnectAlert.value = false },
            confirmButton = { ConfirmDisconnectButton(viewModel, navController, showDisconnectAlert) },
            dismissButton = { CancelDisconnectButton(showDisconnectAlert) },
            title = { Text(stringResource(R.string.disconnect_title)) },
            text = { Text(stringResource(R.string.disconnect_description)) }
        )
    }
    // The view model sets this flag, so the dialog can appear over any other part of the screen.
    if (showDisconnectedDialog) {
        // Only the button leaves this dialog, as it also disconnects and goes back.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { DisconnectAlertButton(viewModel, navController) },
            title = { Text(stringResource(R.string.disconnected_title)) },
            text = { Text(stringResource(R.string.disconnected_description)) }
        )
    }
    // Dismissing by tapping outside and pressing the button both call hideOutdatedDialog, so
    // either one clears the view model's flag.
    if (showDesktopOutdatedDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.hideOutdatedDialog() },
            confirmButton = { HideOutdatedDialogButton(viewModel) },
            title = { Text(stringResource(R.string.outdated_title)) },
            text = { Text(stringResource(R.string.outdated_description)) }
        )
    }
}

/**
 * The step-distance notice with its slider; the distance is saved when the slider is let go.
 */
@Composable
private fun DistanceAlert(
    laserpointerPixelDistance: Float,
    showDistanceAlert: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // Taken from the surrounding composition, so the DataStore the slider writes to is this app's
    // settings store.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Seeded once from the saved distance. Later changes to the parameter do not reset it while
    // this alert stays shown.
    var pixelDistance by remember { mutableFloatStateOf(laserpointerPixelDistance) }
    AlertDialog(
        onDismissRequest = { showDistanceAlert.value = false },
        confirmButton = { DistanceAlertDismissButton(showDistanceAlert) },
        title = { Text("${stringResource(R.string.step_distance)}: ${pixelDistance.toInt()}") },
        text = {
            Column {
                Text(stringResource(R.string.distance_notice))
                // Dragging changes only the local value and the title. The DataStore write happens
                // once, when the user lets go.
                Slider(
                    value = pixelDistance,
                    onValueChange = { pixelDistance = it },
                    onValueChangeFinished = {
                        coroutineScope.launch {
                            // Saves the value in place at release, which stays between 10 and 150
                            // because of valueRange.
                            PixelDistanceSave(context.dataStore, snackbarHostState, pixelDistance).save()
                        }
                    },
                    valueRange = 10f..150f,
                    modifier = Modifier.semantics { contentDescription = "Step distance slider" }
                )
            }
        }
    )
}

/**
 * One press of a control button: Pressed while the finger is down, Idle once it is lifted or the
 * press is cancelled.
 */
suspend fun AwaitPointerEventScope.bounceClickPress(buttonState: MutableState<ClickState>) {
    // requireUnconsumed is false, so the press is still seen when the clickable modifier on the
    // same tile has already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    buttonState.value = ClickState.Pressed
    // Returns null when the gesture is cancelled, for example when the pointer leaves the tile.
    // Either way the state goes back to Idle, so the tile never stays shrunk.
    waitForUpOrCancellation()
    buttonState.value = ClickState.Idle
}

/**
 * Previous note. Moving between notes is Pro only (adjustNoteIndex ignores it otherwise), so users
 * without Pro get the Pro-required snackbar instead.
 */
fun onPreviousNoteClick(
    coroutineScope: CoroutineScope,
    viewModel: ControlViewModel,
    view: View,
    hasPro: State<Boolean>,
    snackbarHost: SnackbarHostState,
    context: Context,
    useHapticFeedback: State<Boolean>
) = moveNote(-1, coroutineScope, viewModel, view, hasPro, snackbarHost, context, useHapticFeedback)

/**
 * Next note; Pro only, like onPreviousNoteClick.
 */
fun onNextNoteClick(
    coroutineScope: CoroutineScope,
    viewModel: ControlViewModel,
    view: View,
    hasPro: State<Boolean>,
    snackbarHost: SnackbarHostState,
    context: Context,
    useHapticFeedback: State<Boolean>
) = moveNote(1, coroutineScope, viewModel, view, hasPro, snackbarHost, context, useHapticFeedback)

/**
 * Shared by both note handlers. The step is -1 or +1, added to the current note index.
 */
private fun moveNote(
    step: Int,
    coroutineScope: CoroutineScope,
    viewModel: ControlViewModel,
    view: View,
    hasPro: State<Boolean>,
    snackbarHost: SnackbarHostState,
    context: Context,
    useHapticFeedback: State<Boolean>
) {
    // Without Pro, the only result is the snackbar. There is no sound and the index does not
    // change.
    if (!hasPro.value) {
        // showProRequiredSnackbar is launched, since showing a snackbar suspends until it is
        // dismissed.
        coroutineScope.launch { showProRequiredSnackbar(snackbarHost, context) }
        return
    }
    // The haptic feedback setting controls a click sound here, not a vibration.
    if (useHapticFeedback.value) view.playSoundEffect(SoundEffectConstants.CLICK)
    // At index 3 with step -1, adjustNoteIndex is asked for index 2. Any range check is left to
    // adjustNoteIndex.
    viewModel.adjustNoteIndex(viewModel.currentNoteIndex.value + step, false)
}

/**
 * Runs the function of the tapped control button, with the click sound when haptic feedback is on.
 */
fun onListButtonClick(
    buttons: List<ControlButton>,
    index: Int,
    coroutineScope: CoroutineScope,
    viewModel: ControlViewModel,
    view: View,
    hasPro: State<Boolean>,
    snackbarHost: SnackbarHostState,
    context: Context,
    useHapticFeedback: State<Boolean>
) {
    // The index comes from itemsIndexed over this same sorted list, so it points at the tile that
    // was tapped.
    val button = buttons[index]
    if (useHapticFeedback.value) view.playSoundEffect(SoundEffectConstants.CLICK)
    // Sends the button's function id, not its grid position, so reordering tiles does not change
    // what each tile does.
    viewModel.onButtonClicked(button.functionId)
}

/**
 * A long press names the control button (its icon description) in the snackbar, with a long-press
 * vibration when haptic feedback is on; it sends nothing.
 */
fun onListButtonLongClick(
    buttons: List<ControlButton>,
    index: Int,
    coroutineScope: CoroutineScope,
    viewModel: ControlViewModel,
    view: View,
    hasPro: State<Boolean>,
    snackbarHost: SnackbarHostState,
    context: Context,
    useHapticFeedback: State<Boolean>
) {
    val button = buttons[index]
    // Unlike a tap, a long press with the setting on gives a vibration instead of the click sound.
    if (useHapticFeedback.value) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    // Launched because showSnackbar suspends until the snackbar closes. Blocking the gesture
    // callback is not possible.
    coroutineScope.launch { snackbarHost.showSnackbar(button.iconDescription) }
}
