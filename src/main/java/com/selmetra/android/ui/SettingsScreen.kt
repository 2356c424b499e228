/*
 * Builds the app's settings screen as a Compose preference list backed by a DataStore.
 * SettingsScreen lays out three groups inside a Scaffold: general, customization and about. Switch
 * items are tied to keys in the store. Text items open system settings, navigate to other routes
 * through the NavController, or start outside activities. A remembered flag drives a dialog shown
 * when the volume-button switch is turned on without pro, and the switch's handler then writes
 * false back to that key from a coroutine. AboutMe and PreferenceDivider are small pieces placed
 * inside this list.
 */
package com.selmetra.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavController
import com.drateren.composeprefs3.ui.PrefsScreen
import com.drateren.composeprefs3.ui.prefs.SwitchPref
import com.drateren.composeprefs3.ui.prefs.TextPref
import com.selmetra.android.R
import com.selmetra.android.data.Screen
import com.selmetra.android.helpers.MailManager
import com.selmetra.android.helpers.PersistDataManager
import com.selmetra.android.ui.theme.darkDividerBackgroundColor
import com.selmetra.android.ui.theme.isLight
import com.selmetra.android.ui.theme.lightDividerBackgroundColor
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Shows a grey credit row with the version text below it. The whole column is drawn at 80% size
 * and is clickable, so a tap anywhere on it calls showAbout. Scale is a draw-time transform, so
 * the column still takes its full-size space in the layout.
 */
@Composable
fun AboutMe(showAbout: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .scale(0.8f)
            .clickable { showAbout() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Keeps a 15dp gap between the credit and the item above it in the about group.
        Spacer(modifier = Modifier.height(15.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Icon(
                painter = painterResource(R.drawable.build),
                contentDescription = "Icon",
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = stringResource(R.string.developed_by), color = Color.Gray)
        }
            // These two are children of the Column, not the Row, so the version string appears on
            // its own centred line under the icon and credit.
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = "1.1.5", color = Color.Gray)

    }
}

/** A plain line between preference items, in the theme's divider colour. */
@Composable
fun PreferenceDivider() {
    HorizontalDivider(
        color = if (MaterialTheme.colorScheme.isLight()) lightDividerBackgroundColor else darkDividerBackgroundColor
    )
}

/**
 * The screen takes context, data store and URI handler from the composition. The navController is
 * used only by the three items that navigate to the Pro, Customize and Display routes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavController) {
    val context = LocalContext.current
    // The volume-button handler writes through this store. PrefsScreen gets its own store from a
    // second getDataStore call below.
    val dataStore = getDataStore(context = context)
    val uriHandler = LocalUriHandler.current

    // Remembered with no keys, so the name is read once each time the screen enters composition.
    // Renaming the device while the screen is showing does not update the summary.
    val deviceName = remember {
        try {
            // API levels up to 31 (S) read the secure "bluetooth_name" setting, and API 32 and
            // later read Settings.Global.DEVICE_NAME. For example, API 31 takes the first branch
            // and API 33 the second. A null from either falls through the elvis to the unknown
            // string.
            val name = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                Settings.Secure.getString(context.contentResolver, "bluetooth_name")
            } else {
                Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            } ?: context.getString(R.string.unknown)
            // An empty name is also shown as unknown. return@remember leaves the lambda with that
            // value.
            if (name.isEmpty()) return@remember context.getString(R.string.unknown)
            name
        } catch (e: Exception) {
            e.printStackTrace()
            context.getString(R.string.unknown)
        }
    }

    // The flag survives recomposition but not leaving the screen. Both dismissing the dialog and
    // pressing OK clear it.
    var showProDialog by remember { mutableStateOf(false) }
    // This scope is bound to this composition, so work launched from it is cancelled when
    // SettingsScreen leaves composition.
    val scope = rememberCoroutineScope()

    // The dialog is composed only while the flag is true. It opens in its own window, so its place
    // before the Scaffold does not change the screen's layout.
    if(showProDialog){
        AlertDialog(onDismissRequest = { showProDialog = false }, confirmButton = {
            Button(onClick = {showProDialog = false}) {
                Text(text = "OK")
            }
        }, title = {
            Text(stringResource(R.string.pro_required_title))
        }, text = {
            Text(stringResource(R.string.pro_required_description))
        }, containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp))
    }

    // The Scaffold's content padding is passed to PrefsScreen so the list starts below the large
    // top bar.
    Scaffold(topBar = {
        LargeTopAppBar(title = { Text(stringResource(R.string.settings)) })
    }, content = {
        PrefsScreen(
            dataStore = getDataStore(LocalContext.current),
            modifier = Modifier.padding(it)
        ) {
            // Each prefsGroup takes a header composable and then its items. Groups and items
            // appear in the order written here.
            prefsGroup({
                TextPref(stringResource(R.string.general))
            }) {
                prefsItem {
                    val language = stringResource(id = R.string.language)
                    // The summary tells only German apart: any default locale whose language is
                    // German shows "Deutsch", and every other language, French for example, shows
                    // "English".
                    val languageDesc = if (Locale.getDefault().language == Locale.GERMAN.language) {
                        "Deutsch"
                    } else {
                        "English"
                    }

                    // Tapping opens the system locale settings. The language is not changed within
                    // this screen.
                    TextPref(title = language, summary = languageDesc, onClick = {
                        context.startActivity(Intent(Settings.ACTION_LOCALE_SETTINGS))
                    }, enabled = true, leadingIcon = {
                        Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                    })
                }
                prefsItem {
                    PreferenceDivider()
                }
                prefsItem {
                    TextPref(title = stringResource(id = R.string.proversion_tips), onClick = {
                        navController.navigate(Screen.Pro.route)
                    }, enabled = true, leadingIcon = {
                        Icon(imageVector = Icons.Default.Star, contentDescription = null)
                    })
                }
            }
            prefsGroup({
                TextPref(stringResource(R.string.customization))
            }) {
                prefsItem {
                    TextPref(title = stringResource(R.string.device_name), summary = deviceName, leadingIcon = DeviceNameIconLambda)
                }
                prefsItem(DesignPrefLambda)
                prefsItem {
                    PreferenceDivider()
                }
                prefsItem {
                    // With defaultValue true, the switch shows as on while its key is still absent
                    // from the store.
                    SwitchPref(
                        key = Constants.BOOLEAN_SCREEN_ON,
                        title = stringResource(R.string.keep_screen_active),
                        defaultValue = true,
                        leadingIcon = CheckIconLambda
                    )
                }
                prefsItem {
                    SwitchPref(key = Constants.BOOLEAN_KIOSK_MODE, title = stringResource(R.string.kiosk_mode), leadingIcon = {
                        Icon(imageVector = Icons.Default.Lock, contentDescription = null)
                    })
                }
                // This key string must match the one written in the handler below exactly. If they
                // differed, the forced reset would go to a different key.
                prefsItem {
                    SwitchPref(
                        key = "control_with_volume_buttons",
                        title = stringResource(R.string.use_volume_buttons),
                        onCheckedChange = {
                            // Volume button control needs pro: show the dialog and switch it back off
                            if (!PersistDataManager.getInstance().hasPro) {
                                // Without pro, turning the switch raises the dialog and forces the
                                // stored value back to false. With pro, the handler does nothing
                                // and the switch keeps its new state.
                                showProDialog = true
                                // edit is a suspend call, so it runs in the screen's scope. A
                                // failed write is printed and leaves the stored value as it was.
                                scope.launch {
                                    try {
                                        dataStore.edit { preferences ->
                                            preferences[booleanPreferencesKey("control_with_volume_buttons")] = false
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        },
                        leadingIcon = {
                            Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = null)
                        }
                    )
                }
                // Haptic feedback reads as on until the user turns it off.
                prefsItem {
                    SwitchPref(
                        key = "haptic_feedback",
                        title = stringResource(R.string.haptic_feedback),
                        defaultValue = true,
                        leadingIcon = {
                            Icon(painter = painterResource(R.drawable.vibration), contentDescription = null)
                        }
                    )
                }
                prefsItem(EnableLaserpointerPrefLambda)
                prefsItem(AutoSwitchNotesPrefLambda)
                prefsItem(StartFromBeginningPrefLambda)
                prefsItem {
                    TextPref(title = stringResource(R.string.customize_presentation_page), onClick = {
                        navController.navigate(Screen.Customize.route)
                    }, enabled = true, leadingIcon = {
                        Icon(imageVector = Icons.Default.Edit, contentDescription = null)
                    })
                }
                prefsItem {
                    TextPref(title = stringResource(R.string.display), onClick = {
                        navController.navigate(Screen.Display.route)
                    }, enabled = true, leadingIcon = {
                        Icon(imageVector = Icons.Default.Create, contentDescription = null)
                    })
                }
                prefsItem {
                    PreferenceDivider()
                }
            }
            prefsGroup({
                TextPref(stringResource(R.string.about))
            }) {
                prefsItem {
                    // contactSupport runs in the screen's scope, so it may suspend. It is
                    // cancelled if the screen leaves composition first.
                    TextPref(title = stringResource(R.string.contact_support), onClick = {
                        scope.launch {
                            MailManager.contactSupport(context)
                        }
                    }, enabled = true, leadingIcon = {
                        Icon(imageVector = Icons.Default.Email, contentDescription = null)
                    })
                }
                // Builds an ACTION_VIEW intent for the app's store listing page and starts
                // whatever app handles that web address.
                prefsItem {
                    TextPref(title = stringResource(R.string.leave_review), onClick = {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.selmetra.android")
                        context.startActivity(intent)
                    }, enabled = true, leadingIcon = {
                        Icon(imageVector = Icons.Default.ThumbUp, contentDescription = null)
                    })
                }
                // The credit sits last in the about group. Tapping it opens an outside web address
                // through the composition's UriHandler.
                prefsItem {
                    AboutMe(showAbout = { uriHandler.openUri("https://developer.example") })
                }
            }
        }
    })
}
