/*
 * Writes one pixel distance to a Preferences DataStore under the key pixel_distance. save
 * suspends, so it must run in a coroutine, and a failed write shows up as a snackbar instead of
 * propagating.
 */
package com.selmetra.android.ui

import androidx.compose.material3.SnackbarHostState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey

internal class PixelDistanceSave(
    private val dataStore: DataStore<Preferences>,
    private val snackbarHost: SnackbarHostState,
    private val pixelDistance: Float,
) {
    suspend fun save() {
        try {
            dataStore.edit { prefs ->
                prefs[floatPreferencesKey("pixel_distance")] = pixelDistance
            }
        } catch (e: Exception) {
            // Some exceptions have no message, so the stack trace text is shown instead.
            val msg = e.localizedMessage ?: e.stackTraceToString()
            snackbarHost.showSnackbar(msg)
        }
    }
}
