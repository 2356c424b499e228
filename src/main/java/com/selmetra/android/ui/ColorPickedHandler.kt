/*
 * Routes a picked colour either to the view model or into stored preferences, then closes the
 * picker.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.selmetra.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ColorPickedHandler(
    val viewModel: CustomizeViewModel,
    val coroutineScope: CoroutineScope,
    val selectedButtonPosition: State<Int?>,
    val dataStore: DataStore<Preferences>,
    val context: Context
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // A null position counts as 0, so it takes the view-model path; only negative positions
        // reach the preference write.
        if ((selectedButtonPosition.value ?: 0) >= 0) {
            viewModel.onBottomSheetColorChanged(color)
        } else {
            // A negative position stores the colour in the preferences instead
            coroutineScope.launch {
                try {
                    dataStore.edit(colorEditTransform(color))
                } catch (e: Exception) {
                    viewModel.showErrorAlert(
                        context.getString(R.string.error_occured),
                        e.localizedMessage ?: e.stackTraceToString()
                    )
                }
            }
        }
        // Runs in both branches without waiting, so the picker closes before any preference write
        // finishes.
        viewModel.bottomSheetToggleColorPicker(false)
    }
}
