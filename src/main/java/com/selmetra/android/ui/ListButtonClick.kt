/*
 * Packs every argument of onListButtonClick into one object that is itself a no-argument function,
 * so a list button's click handler can be passed as a value.
 */
package com.selmetra.android.ui

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.selmetra.android.data.ControlButton
import kotlinx.coroutines.CoroutineScope

/**
 * hasPro and useHapticFeedback are kept as State objects, so each click reads their current values
 * rather than the values at construction.
 */
class ListButtonClick(
    private val buttons: List<ControlButton>,
    private val index: Int,
    private val coroutineScope: CoroutineScope,
    private val viewModel: ControlViewModel,
    private val view: View,
    private val hasPro: State<Boolean>,
    private val snackbarHost: SnackbarHostState,
    private val context: Context,
    private val useHapticFeedback: State<Boolean>)
    : () -> Unit {
    override fun invoke() {
        onListButtonClick(buttons, index, coroutineScope, viewModel, view, hasPro, snackbarHost, context, useHapticFeedback)
    }
}
