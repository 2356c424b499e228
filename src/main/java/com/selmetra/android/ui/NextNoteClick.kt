package com.selmetra.android.ui

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every argument for onNextNoteClick so the handler can be passed as a value;
 * State objects are passed, not values, so reads see current values.
 */
class NextNoteClick(
    private val coroutineScope: CoroutineScope,
    private val viewModel: ControlViewModel,
    private val view: View,
    private val hasPro: State<Boolean>,
    private val snackbarHost: SnackbarHostState,
    private val context: Context,
    private val useHapticFeedback: State<Boolean>)
    : () -> Unit {
    override fun invoke() {
        onNextNoteClick(coroutineScope, viewModel, view, hasPro, snackbarHost, context, useHapticFeedback)
    }
}
