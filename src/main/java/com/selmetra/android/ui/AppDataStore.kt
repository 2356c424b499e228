/*
 * The app's one preferences DataStore, the preference keys shared between screens, and small
 * edits on it.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

// The JVM names keep these apart from the dataStore getter, which compiles to the same signature.
@JvmName("getDataStoreOf")
fun getDataStore(context: Context) = context.dataStore

@JvmName("getDataStoreOfContext")
fun Context.getDataStore() = dataStore

object DataStoreKeys {
    val GUIDE_SHOWN = booleanPreferencesKey("guide_shown")
}

object Constants {
    const val BOOLEAN_SCREEN_ON = "keep_display_active"
    const val BOOLEAN_KIOSK_MODE = "kiosk_mode"
}

internal fun MutablePreferences.setBrightness(value: Float) {
    this[floatPreferencesKey("adjust_brightness_value")] = value
}

internal fun colorEditTransform(color: Color): suspend (MutablePreferences) -> Unit = {
    it.setCustomPageColor(color)
}
