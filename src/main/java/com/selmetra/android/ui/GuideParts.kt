/*
 * Provides parts of the guide screen. A read-only dropdown shows the selected system and writes
 * the picked position as the int preference pc_system_key, while GuideViewModel owns whether the
 * menu is open. GuideBoxWithConstraintsContent hands its scope and values to GuideBoxContent,
 * wrapping the changing values in State. VideoPlayer wraps a platform VideoView and picks the
 * light or dark video URL from the current colour scheme.
 */
package com.selmetra.android.ui

import android.content.Context
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import com.selmetra.android.data.GuideItem
import com.selmetra.android.ui.theme.isLight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * items[selectedIndex] is read directly, so selectedIndex must be a valid index into items. This
 * function only reads expanded and asks the view model to close the menu.
 */
@Composable
fun ExposedDropdownMenuBoxScope.GuideDropdownContent(
    items: List<String>,
    viewModel: GuideViewModel,
    selectedIndex: Int,
    expanded: Boolean,
    scope: CoroutineScope,
    dataStore: DataStore<Preferences>
) {
    // The field only displays the choice. The empty onValueChange and readOnly keep it from being
    // edited, and PrimaryNotEditable makes it the anchor that opens the menu.
    TextField(
        value = items[selectedIndex],
        onValueChange = {},
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
    )
    // Dismissing the menu, for example with a tap outside it, only closes the menu and leaves the
    // stored selection unchanged.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { viewModel.toggleDropdownExpanded(false) }
    ) {
        // The stored value is the item's position, not its text, so the order of items decides
        // what each stored number means. The write runs in a launched coroutine, and the menu
        // closes without waiting for it to finish.
        items.forEachIndexed { index, item ->
            DropdownMenuItem(
                text = { Text(item) },
                onClick = {
                    // GuideViewModel reads pc_system_key back from the DataStore.
                    scope.launch { dataStore.edit { it[intPreferencesKey("pc_system_key")] = index } }
                    viewModel.toggleDropdownExpanded(false)
                }
            )
        }
    }
}

@Composable
fun GuideCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Close")
}

/**
 * Adds nothing beyond passing its BoxWithConstraintsScope receiver on as the first argument.
 */
@Composable
fun BoxWithConstraintsScope.GuideBoxWithConstraintsContent(
    pagerState: PagerState,
    guideItems: List<GuideItem>,
    viewModel: GuideViewModel,
    context: Context,
    selectedSystemIndex: Int
) {
    // rememberUpdatedState gives State objects whose value is replaced on each recomposition. Code
    // in GuideBoxContent that reads them later therefore sees the current items and selection, not
    // the values from the first composition.
    GuideBoxContent(
        this,
        pagerState,
        rememberUpdatedState(guideItems),
        viewModel,
        context,
        rememberUpdatedState(selectedSystemIndex)
    )
}

@Composable
fun VideoPlayer(modifier: Modifier, videoUrl: String, darkVideoUrl: String, playing: Boolean) {
    // The scheme is checked on every recomposition, so switching theme switches the URL, and the
    // tag check below then loads the other video.
    val url = if (isLight(MaterialTheme.colorScheme)) videoUrl else darkVideoUrl
    // The factory runs once per view. The error listener returns true, which marks each playback
    // error as handled, so VideoView shows no error dialog of its own.
    AndroidView(
        factory = { VideoView(it).apply { setOnErrorListener { _, _, _ -> true } } },
        modifier = modifier,
        update = { view ->
            // The tag holds the URL set last, so a recomposition does not restart the video.
            if (view.tag != url) {
                // On the first update the tag is null, so the first URL is always loaded.
                view.tag = url
                // Uri.parse accepts any string. A malformed URL only surfaces as a playback error,
                // which the listener above absorbs.
                view.setVideoURI(Uri.parse(url))
            }
            if (playing) view.start() else view.pause()
        }
    )
}
