package com.selmetra.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext

@Composable
fun ProScreen(viewModel: ProViewModel) {
    val tearsState = viewModel.skuDetailsTearsStateFlow.collectAsState()
    val context = LocalContext.current

    // The Unit key runs onInit once when the screen enters composition and onDispose once when it
    // leaves, never on recomposition.
    DisposableEffect(Unit) {
        viewModel.onInit()
        onDispose {
            viewModel.onDispose()
        }
    }

    ComposePrefs(
        prefs = AppPrefsStore
    ) {
        // The tips item is added only once the list is non-empty.
        if (tearsState.value.isNotEmpty()) {
            ProScreenTipsItem(viewModel, context, tearsState)
        }
    }
}
