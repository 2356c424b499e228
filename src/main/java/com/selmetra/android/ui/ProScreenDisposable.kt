package com.selmetra.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.drateren.composeprefs3.ui.PrefsScreen

@Composable
fun ProScreen(viewModel: ProViewModel) {
    val tipsState = viewModel.tips.collectAsState()
    val context = LocalContext.current

    // The view model starts billing in its init. The Unit key runs onDispose once when the screen
    // leaves, never on recomposition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onDispose()
        }
    }

    PrefsScreen(
        dataStore = context.getDataStore()
    ) {
        // The tips item is added only once the list is non-empty.
        if (!tipsState.value.isNullOrEmpty()) {
            ProScreenTipsItem(viewModel, context, tipsState)
        }
    }
}
