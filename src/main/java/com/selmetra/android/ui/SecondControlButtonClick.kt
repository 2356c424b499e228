package com.selmetra.android.ui

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every argument for onSecondControlButtonClick so the handler can be passed as a value;
 * State objects are passed, not values, so reads see current values.
 */
public class SecondControlButtonClick(
    private val coroutineScope: CoroutineScope,
    private val viewModel: ControlViewModel,
    private val view: View,
    private val state: State<Boolean>,
    private val snackbarHost: SnackbarHostState,
    private val context: Context,
    private val extraState: State<Boolean>)
    : () -> Any? {
    override fun invoke(): Any? {
        return onSecondControlButtonClick(this.coroutineScope,this.viewModel,this.view,this.state,this.snackbarHost,this.context,this.extraState)
    }
}
