/*
 * Builds the screen where the stored control buttons are reordered, reset and recoloured, and
 * where the page background colour is chosen. Button data arrives from the view model as LiveData,
 * and its flags (selected position, sheet, picker, alert, pro dialog) arrive as state flows.
 * Clicks go back to the view model, which changes those flags and so decides which overlays are
 * drawn on the next recomposition. The sheet and the colour picker share the selected position:
 * zero or above picks a button from the list, and a negative value picks the page. Page colour
 * settings skip the view model and are read from and written to the preferences DataStore
 * directly.
 */
package com.selmetra.android.ui

import android.app.Application
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.selmetra.android.R
import com.selmetra.android.data.ControlButton
import com.selmetra.android.extensions.toHexString
import com.selmetra.android.ui.draganddrop.DraggableScreen
import com.selmetra.android.ui.theme.appThemeColor3
import com.selmetra.android.ui.theme.darkDividerBackgroundColor
import com.selmetra.android.ui.theme.isLight
import com.selmetra.android.ui.theme.lightDividerBackgroundColor
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomizeScreen(
	navController: NavController
) {
	val context = LocalContext.current
	val dataStore = context.dataStore
	// Stays null until the DataStore emits its first snapshot, so on the first frames the page
	// colour falls back to the theme background and the switch to false; remember keeps the same
	// flow object so collection is not restarted on each recomposition.
	val storedPreferences by remember { dataStore.data }.collectAsState(initial = null)
	val coroutineScope = rememberCoroutineScope()
	val customizeViewModel: CustomizeViewModel = viewModel(
		factory = CustomizeViewModelFactory(
			context.applicationContext as Application
		)
	)
	// Until the LiveData holds a value the default list is used, so the grid has items to draw on
	// the first frame.
	val buttons = customizeViewModel.allButtons.observeAsState(ControlButton.defaultButtons).value
	// Nothing stored yet (or a partial table): the defaults are stored and loaded again.
	if (buttons.size != ControlButton.defaultButtons.size) {
		// Keyed on the list, so the effect runs once per distinct invalid list rather than on
		// every recomposition.
		LaunchedEffect(buttons) {
			customizeViewModel.onButtonsInvalid()
		}
	}
	val selectedButtonPosition by customizeViewModel.selectedButtonPosition.collectAsState()
	val showBottomSheet by customizeViewModel.showBottomSheet.collectAsState()
	val showColorPicker by customizeViewModel.showColorPicker.collectAsState()
	val alertInfo by customizeViewModel.alertInfo.collectAsState()
	val showProCloseDialog by customizeViewModel.showProCloseDialog.collectAsState()
	// Overwritten during composition from the stored flag whenever preferences contain it; if the
	// key is absent it keeps its previous value.
	var useCustomPageColor by remember { mutableStateOf(false) }
	// A plain local recomputed on each composition: the theme background unless a hex string is
	// stored, in which case a stored "RRGGBB" becomes "#RRGGBB" before parsing; parseColor throws
	// IllegalArgumentException on a string it cannot read.
	var customPageColor = MaterialTheme.colorScheme.background
	storedPreferences?.get(booleanPreferencesKey("use_custom_page_color"))?.let {
		useCustomPageColor = it
	}
	storedPreferences?.get(stringPreferencesKey("custom_page_color"))?.let {
		customPageColor = Color(android.graphics.Color.parseColor("#$it"))
	}
	Scaffold(
		topBar = {
			TopAppBar(
				title = {
					Text(stringResource(R.string.customize_presentation_page))
				},
				navigationIcon = {
					IconButton(
						onClick = {
							navController.popBackStack()
						}
					) {
						Icon(
							painter = painterResource(
								IconAssets.ArrowBack
							),
							contentDescription = null,
						)
					}
				},
				colors = TopAppBarDefaults.topAppBarColors(
					containerColor = appThemeColor3,
					navigationIconContentColor = Color.White,
					titleContentColor = Color.White
				)
			)
		}
	) { paddings ->
		DraggableScreen(
			modifier = Modifier
				.padding(paddings)
		) {
			Column(
				Modifier
					.fillMaxSize()
					.padding(10.dp),
				horizontalAlignment = Alignment.CenterHorizontally
			) {
				Text(stringResource(R.string.customize_explanation))
				Spacer(Modifier.height(10.dp))
				// The content lambda gets each item's index, which sets its font size and whether
				// its extra controls appear.
				DraggableGrid(
					items = buttons
				) { index, item ->
					Row(
						Modifier
							.fillMaxSize()
							.touchPositioner(),
						verticalAlignment = Alignment.CenterVertically,
						horizontalArrangement = Arrangement.spacedBy(5.dp)
					) {
						ButtonName(
							index = index,
							item = item,
							modifier = Modifier
								.weight(3f),
							fontSize = (12 + index * 1.5).sp
						)
						// The first row shows only its name; every later row also gets a reset
						// button and its icon.
						if (index > 0) {
							TextButton(
								onClick = {
									customizeViewModel.resetButton(index)
								}
							) {
								Text(stringResource(R.string.reset))
							}
							Icon(
								painter = painterResource(primaryIcon(item)),
								contentDescription = null
							)
						}
					}
				}
				Spacer(Modifier.height(20.dp))
				// A negative position selects the page itself in the sheet and the picker.
				Button(
					onClick = {
						customizeViewModel.onButtonClicked(-1)
					}
				) {
					Text(stringResource(R.string.change_background))
				}
				Row(
					Modifier
						.fillMaxWidth(),
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.SpaceBetween
				) {
					Text(stringResource(R.string.reset_customize_buttons_page))
					// Passes the view model's reset directly as the click handler, with no
					// confirmation step.
					Button(
						onClick = customizeViewModel::reset
					) {
						Text(stringResource(R.string.reset))
					}
				}
				// Takes all remaining column height, which pushes the Done row to the bottom of
				// the page.
				Spacer(Modifier.weight(1f))
				Row(
					Modifier
						.fillMaxWidth(),
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.End
				) {
					// When the view model reports changed items, the alert is shown and the screen
					// stays open; otherwise the click leaves the page.
					Button(
						onClick = {
							if (customizeViewModel.hasItemChanged()) {
								customizeViewModel.showAlert()
							}
							else {
								navController.popBackStack()
							}
						}
					) {
						Text(stringResource(R.string.done))
					}
				}
			}
		}
		if (showBottomSheet) {
			BottomSheet(
				buttons,
				selectedButtonPosition,
				useCustomPageColor,
				customPageColor,
				hideBottomSheet = {
					customizeViewModel.hideBottomSheet()
				},
				onUseCustomColorChanged = {
					selectedButtonPosition?.apply {
						// A non-negative position is a button, so the change goes to the view
						// model for the selected entry.
						if (this >= 0) {
							customizeViewModel.onBottomSheetUseCustomColorChanged(it)
						}
						else {
							// A negative position means the page itself is being edited
							coroutineScope.launch {
								// The page flag is written straight to preferences; the switch
								// changes only after the DataStore emits again and the flag is
								// re-read during composition.
								dataStore.edit { preferences ->
									preferences[booleanPreferencesKey("use_custom_page_color")] = it
								}
							}
						}
					}
				},
				showColorPicker = {
					customizeViewModel.bottomSheetToggleColorPicker(true)
				}
			)
		}
		if (showColorPicker) {
			ColorPickerDialog(
				color = if ((selectedButtonPosition ?: 0) >= 0) {
					buttons[selectedButtonPosition ?: 0].color
				} else {
					customPageColor
				},
				onDismiss = {
					customizeViewModel.bottomSheetToggleColorPicker(false)
				},
				onColorPicked = {
					if ((selectedButtonPosition ?: 0) >= 0) {
						customizeViewModel.onBottomSheetColorChanged(it)
					}
					else {
						coroutineScope.launch {
							dataStore.edit { preferences ->
								preferences[stringPreferencesKey("custom_page_color")] = it.toHexString()
							}
						}
					}
					// OK closes the picker, as Cancel does.
					customizeViewModel.bottomSheetToggleColorPicker(false)
				}
			)
		}
		// Shown only while the view model holds an alert; both OK and tapping outside clear it
		// through hideAlert.
		alertInfo?.let { alert ->
			AlertDialog(
				onDismissRequest = {
					customizeViewModel.hideAlert()
				},
				confirmButton = {
					TextButton(onClick = { customizeViewModel.hideAlert() }) {
						Text(stringResource(R.string.ok))
					}
				},
				title = { Text(alert.title) },
				text = { Text(alert.message) },
				containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)
			)
		}
		// Without pro the page opens with this dialog; closing it leaves the page.
		if (showProCloseDialog) {
			// Shared by the OK button and the dismiss request, so either way clears the flag and
			// then leaves the screen.
			val close: () -> Unit = {
				customizeViewModel.hideProCloseDialog()
				navController.popBackStack()
			}
			AlertDialog(
				onDismissRequest = close,
				confirmButton = {
					TextButton(onClick = close) {
						Text(stringResource(R.string.ok))
					}
				},
				title = { Text(stringResource(R.string.customize_feature_title)) },
				text = { Text(stringResource(R.string.pro_required_description)) },
				containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)
			)
		}
	}
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BottomSheet(
	buttons: List<ControlButton>,
	selectedButtonPosition: Int?,
	useCustomPageColor: Boolean,
	customPageColor: Color,
	hideBottomSheet: () -> Unit,
	onUseCustomColorChanged: (Boolean) -> Unit,
	showColorPicker: () -> Unit
) {
	// Turning off the platform width lets the content span the full screen width, so the panel
	// below can sit at the bottom edge like a sheet.
	Dialog(
		onDismissRequest = {
			hideBottomSheet()
		},
		properties = DialogProperties(
			usePlatformDefaultWidth = false
		)
	) {
		// With no selection the dialog still opens but draws nothing; dismissing it still calls
		// hideBottomSheet.
		val selectedPosition = selectedButtonPosition ?: return@Dialog
		// Same sign rule as the screen: zero or above reads the button's settings, negative reads
		// the page values passed in.
		val useCustomColor = if (selectedPosition >= 0) {
			buttons[selectedPosition].useCustomColor
		}
		else {
			useCustomPageColor
		}
		val color = if (selectedPosition >= 0) {
			buttons[selectedPosition].color
		}
		else {
			customPageColor
		}
		Column(Modifier.fillMaxSize()) {
			// An empty area filling all the height above the panel; returning true consumes every
			// touch, and lifting a finger here closes the sheet.
			Box(
				Modifier
					.weight(1f)
					.fillMaxWidth()
					.pointerInteropFilter {
						if (it.action == MotionEvent.ACTION_UP) {
							hideBottomSheet()
						}
						true
					}
			)
			Box(
				modifier = Modifier
					.fillMaxWidth()
					.clip(
						RoundedCornerShape(
							25.dp, 25.dp, 0.dp, 0.dp
						)
					)
					.background(
						MaterialTheme.colorScheme.background
					)
			) {
				Column(
					modifier = Modifier
						.fillMaxWidth()
						.padding(
							top = 15.dp,
							bottom = 30.dp
						),
					horizontalAlignment = Alignment.CenterHorizontally
				) {
					// A small handle bar whose shade follows the light or dark theme; any move or
					// lift on it closes the sheet at once instead of letting it be dragged.
					Box(
						Modifier
							.width(32.dp)
							.height(4.dp)
							.clip(RoundedCornerShape(2.dp))
							.background(
								color = if (MaterialTheme.colorScheme.isLight()) {
									lightDividerBackgroundColor
								}
								else {
									darkDividerBackgroundColor
								}
							)
							.pointerInteropFilter {
								if (it.action == MotionEvent.ACTION_UP
									|| it.action == MotionEvent.ACTION_MOVE
								) {
									hideBottomSheet()
								}
								true
							}
					)
					Spacer(Modifier.height(15.dp))
					Column(
						Modifier.padding(
							horizontal = 15.dp
						)
					) {
						Row(
							Modifier
								.fillMaxWidth(),
							verticalAlignment = Alignment.CenterVertically,
							horizontalArrangement = Arrangement.SpaceBetween
						) {
							Text(
								stringResource(R.string.use_color)
							)
							// Shows only the value passed in; it flips once the caller's stored
							// state updates and the sheet recomposes with the new value.
							Switch(
								checked = useCustomColor,
								onCheckedChange = {
									onUseCustomColorChanged(it)
								}
							)
						}
						Row(
							Modifier
								.fillMaxWidth(),
							verticalAlignment = Alignment.CenterVertically,
							horizontalArrangement = Arrangement.SpaceBetween
						) {
							Text(
								stringResource(R.string.select_color)
							)
							// A colour swatch with empty content, filled with the current colour;
							// it is disabled while the switch is off, so the picker can open only
							// when a custom colour is in use.
							Button(
								onClick = showColorPicker,
								modifier = Modifier
									.width(52.dp)
									.height(32.dp),
								enabled = useCustomColor,
								colors = ButtonDefaults.buttonColors(
									containerColor = color
								),
								content = {

								}
							)
						}
					}
				}
			}
		}
	}
}
