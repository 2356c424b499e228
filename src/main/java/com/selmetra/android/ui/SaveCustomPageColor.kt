/*
 * Saves the use-custom-page-color flag to the preferences DataStore and suspends until the edit
 * finishes. Any exception from the write is shown as an error alert through the view model instead
 * of being thrown.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.selmetra.android.R

internal suspend fun saveCustomPageColor(
    dataStore: DataStore<Preferences>,
    viewModel: CustomizeViewModel,
    context: Context,
    value: Boolean
) {
    try {
        dataStore.edit { prefs ->
            prefs[booleanPreferencesKey("use_custom_page_color")] = value
        }
    } catch (e: Exception) {
        viewModel.showErrorAlert(
            context.getString(R.string.error_occured), e.localizedMessage ?: e.stackTraceToString()
        )
    }
}
