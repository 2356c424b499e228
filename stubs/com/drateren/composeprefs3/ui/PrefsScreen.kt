// Stand-in for the unpublished preferences library com.drateren.composeprefs3 (this part replaces its
// PrefsScreen and PrefsScope), written for this app with only the members the app calls.
// PrefsScreen gives its DataStore to the prefs inside it and lays the items out in a LazyColumn.
package com.drateren.composeprefs3.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/** The DataStore of the enclosing PrefsScreen; every pref reads and writes its key there. */
internal val LocalPrefsDataStore = staticCompositionLocalOf<DataStore<Preferences>> {
    error("A pref must be placed inside PrefsScreen")
}

/** Collects the items of a PrefsScreen in the order they are declared. */
class PrefsScope internal constructor() {
    internal val items = mutableListOf<@Composable () -> Unit>()

    fun prefsItem(content: @Composable PrefsScope.() -> Unit) {
        items.add { content(this@PrefsScope) }
    }

    fun prefsGroup(title: @Composable () -> Unit, content: PrefsScope.() -> Unit) {
        items.add { GroupTitle(title) }
        content()
    }
}

@Composable
private fun GroupTitle(title: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        ProvideTextStyle(MaterialTheme.typography.titleSmall.copy(color = MaterialTheme.colorScheme.primary)) {
            title()
        }
    }
}

@Composable
fun PrefsScreen(
    dataStore: DataStore<Preferences>,
    modifier: Modifier = Modifier,
    content: PrefsScope.() -> Unit
) {
    val scope = PrefsScope().apply(content)
    CompositionLocalProvider(LocalPrefsDataStore provides dataStore) {
        LazyColumn(modifier = modifier.fillMaxSize()) {
            items(scope.items) { item -> item() }
        }
    }
}
