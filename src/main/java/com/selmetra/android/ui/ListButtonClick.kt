package com.selmetra.android.ui

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Binds one list entry's index to the shared handler. The index is forwarded unchecked, so it must
 * stay valid for buttons whenever this is invoked.
 */
public class ListButtonClick(
    private val buttons: List<*>,
    private val index: Int,
    private val coroutineScope: CoroutineScope,
    private val viewModel: ControlViewModel,
    private val view: View,
    private val state: State<Boolean>,
    private val snackbarHost: SnackbarHostState,
    private val context: Context,
    private val extraState: State<Boolean>)
    : () -> Any? {
    override fun invoke(): Any? {
        return onListButtonClick(this.buttons,this.index,this.coroutineScope,this.viewModel,this.view,this.state,this.snackbarHost,this.context,this.extraState)
    }
}
