/*
 * Checks the first-run guide. It runs with Host(firstRun = true), which leaves GUIDE_SHOWN unset:
 * the guide opens on the first start, records that it was shown, and is skipped on the next
 * launch. The second test covers the share action, the desktop system switch and the close button.
 * Pages are counted through the pager's CollectionInfo column count and visited by scrolling to
 * each index. Preferences are read straight from DataStore.
 */
package com.selmetra.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ActivityScenario
import com.selmetra.android.ui.DataStoreKeys
import com.selmetra.android.ui.MainActivity
import com.selmetra.android.ui.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * firstRun = true skips storing GUIDE_SHOWN, so the first launch sees the guide as unseen.
     */
    private val host = Host(firstRun = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun text(id: Int) = host.app.getString(id)

    /**
     * Reads without waiting for idle, so callers poll it inside waitUntil.
     */
    private fun prefs() = runBlocking { host.app.dataStore.data.first() }

    /** Waits for the pager to hold exactly these pages and visits each, checking its title. */
    private fun assertPages(vararg titles: Int) {
        // The pager is the only node with a scroll-to-index action; its column count is the number
        // of pages.
        val pager = compose.onNode(hasScrollToIndexAction())
        // Polled because the page count changes after the system switch, not at once.
        compose.waitUntil(10_000) {
            pager.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].columnCount == titles.size
        }
        titles.forEachIndexed { page, title ->
            pager.performScrollToIndex(page)
            compose.waitFor(text(title))
        }
    }

    /** The first start opens the guide and stores guide_shown; the next start opens Devices. */
    @Test
    fun firstStartOpensGuideOnce() {
        compose.waitFor(text(R.string.guide1_title))
        compose.waitUntil(10_000) { prefs()[DataStoreKeys.GUIDE_SHOWN] == true }
        // Closing the first scenario and launching a new one is a second start with the stored
        // GUIDE_SHOWN.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor(text(R.string.select_device))
            compose.settle()
            assertTrue(text(R.string.guide1_title) !in compose.screenTexts())
        }
    }

    /** Share the link; Windows has 3 pages, macOS (stored as pc_system_key=1) 4; close returns to Devices. */
    @Test
    fun guideSharesSwitchesSystemAndCloses() {
        compose.waitFor(text(R.string.guide1_title))
        compose.onNodeWithText(text(R.string.share_link)).performClick()
        // Polled, then taken with nextStartedActivity, which also removes it from the queue.
        compose.waitUntil(10_000) { shadowOf(host.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent as its EXTRA_INTENT; the text is the link shared.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://bit.ly/example", share.getStringExtra(Intent.EXTRA_TEXT))

        assertPages(R.string.guide1_title, R.string.guide2_3_title, R.string.guide3_4_title)
        // The Windows label is tapped first and macOS then chosen; the page list grows from 3 to 4
        // with the macOS page second.
        compose.onNodeWithText("Windows").performClick()
        compose.onNodeWithText("macOS").performClick()
        assertPages(R.string.guide1_title, R.string.guide2mac_title, R.string.guide2_3_title, R.string.guide3_4_title)
        // macOS is stored as 1 under pc_system_key.
        assertEquals(1, prefs()[intPreferencesKey("pc_system_key")])
        compose.waitFor("Image")

        // Closing must return to Devices and remove the guide's first title from the screen.
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitFor(text(R.string.select_device))
        compose.waitUntil(10_000) { text(R.string.guide1_title) !in compose.screenTexts() }
    }
}
