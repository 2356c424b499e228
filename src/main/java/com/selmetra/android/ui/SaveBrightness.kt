/*
 * Writes the brightness into preferences and reports any failure as an error dialog instead of
 * throwing to the caller.
 */
package com.selmetra.android.ui

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

internal suspend fun saveBrightness(
    settingsDataStore: DataStore<Preferences>,
    viewModel: DisplayViewModel,
    newValue: Float
) {
    try {
        settingsDataStore.edit { settings -> settings.setBrightness(newValue) }
    } catch (e: Exception) {
        // The stack trace is used when the exception has no message.
        viewModel.showErrorDialog(e.localizedMessage ?: e.stackTraceToString())
    }
}
