/*
 * Drives the customize page under Robolectric with native graphics. Each test opens the page from
 * Settings and acts on it through Compose semantics. It then checks the Room rows, the DataStore
 * preferences and pixels of captured images, and some tests connect to the desktop and read the
 * Control screen. The rule chain builds a Host before the Compose rule launches MainActivity, so
 * the process state and Pro are set before the activity starts. Pro is off only for tests whose
 * name starts with "withoutPro".
 */
package com.selmetra.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.selmetra.android.data.ControlButton
import com.selmetra.android.database.ControlButtonDatabase
import com.selmetra.android.ui.MainActivity
import com.selmetra.android.ui.dataStore
import com.selmetra.android.ui.theme.AppThemeColor1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes captureToImage render real pixels, which hasPixel and the page colour
 * check compare.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomizeTest {
    /**
     * Assigned inside the outer rule on each run, because Pro depends on the test method's name;
     * reading it before the rules run throws.
     */
    private lateinit var host: Host
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The Host statement wraps the Compose rule: its setup runs before the activity launches, and
     * its finally block stops the desktop only after the activity rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        host = Host(Host.desktop(), pro = !d.methodName.startsWith("withoutPro"))
        host.apply(base, d)
    }).around(compose)

    /**
     * Kept in default order, so names[i] finds the i-th default button by content description;
     * screenTexts reports these wrapped in brackets.
     */
    private val names = ControlButton.defaultButtons.map { it.iconDescription }
    private fun s(id: Int) = host.app.getString(id)
    private fun dao() = ControlButtonDatabase.getInstance(host.app).controlButtonDao()
    /** Read after the main thread's pending work ran: the app's Room and DataStore writes resume there. */
    private fun stored() = compose.waitForIdle().let { runBlocking(Dispatchers.IO) { dao().getAll().sortedBy { it.position } } }
    /**
     * Takes the first emission of the DataStore flow, which is its current value once idle.
     */
    private fun prefs() = compose.waitForIdle().let { runBlocking { host.app.dataStore.data.first() } }

    /**
     * The customize entry is reached by scrolling the settings list to it. Waiting for the
     * explanation text and then settling lets the button rows load before a test touches them.
     */
    private fun openCustomize() {
        compose.onNodeWithText(s(R.string.settings)).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(s(R.string.customize_presentation_page)))
        compose.onNodeWithText(s(R.string.customize_presentation_page)).performClick()
        compose.waitFor(s(R.string.customize_explanation))
        compose.settle()
    }

    /**
     * In the open sheet: "use colour" on, the swatch opens the picker, [hexes] typed in turn, the
     * alpha field emptied and [alpha] typed, OK, sheet closed.
     */
    private fun pickColour(vararg hexes: String, alpha: String? = null) {
        // The first toggleable node on the open sheet is taken as the "use colour" switch.
        compose.onNode(isToggleable()).performClick()
        // The swatch is the clickable, non-toggle node beside the "select colour" label. It is
        // polled for up to 10 s because it becomes enabled only after the switch is on.
        val swatch = compose.onNode(hasClickAction() and !isToggleable() and hasAnySibling(hasText(s(R.string.select_color))))
        compose.waitUntil(10_000) { runCatching { swatch.assertIsEnabled() }.isSuccess }
        swatch.performClick()
        compose.waitFor(s(R.string.current_color))
        // Each value replaces the whole hex field in turn. With "FF0000" then "ZZZZZZ", the picker
        // keeps the first colour.
        hexes.forEach { compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(it) }
        // The alpha field is cleared and checked empty before typing, so "255" is not appended to
        // the value already shown.
        alpha?.let { compose.onAllNodes(hasSetTextAction())[1].run { performTextClearance(); assertTextEquals(""); performTextInput(it) } }
        compose.onNodeWithText(host.app.getString(android.R.string.ok)).performClick()
        compose.settle()
        // Clicks 5 px below the top of the dialog node, centred horizontally; settle then lets the
        // sheet finish closing.
        compose.onNode(isDialog()).performTouchInput { click(Offset(centerX, 5f)) }
        compose.settle()
    }

    /** Room filled with the defaults on entry, and all of them shown. */
    private fun awaitButtons() = compose.waitUntil(10_000) {
        // 8 is the number of default rows. Both Room and the screen must show all of them, so no
        // test starts before the defaults are inserted and drawn.
        stored().size == 8 && compose.screenTexts().containsAll(names.map { "[$it]" })
    }

    /**
     * Runs on the activity's thread through the back dispatcher, as a system back press would.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Scans every pixel of the node's capture and is true if any one matches the ARGB value
     * exactly. Anti-aliased edges therefore don't matter if one pixel carries the colour.
     */
    private fun SemanticsNodeInteraction.hasPixel(argb: Int) = captureToImage().toPixelMap().let { map ->
        (0 until map.width).any { x -> (0 until map.height).any { y -> map[x, y].toArgb() == argb } }
    }

    @Test
    fun dragOfFirstOntoThirdSwapsThemInRoomAndOnControl() {
        openCustomize()
        awaitButtons()
        val from = compose.onNodeWithContentDescription(names[0])
        // Drag target is the centre of the third button; delta is the offset from the first
        // button's centre.
        val to = compose.onNodeWithContentDescription(names[2]).fetchSemanticsNode().boundsInRoot.center
        val delta = to - from.fetchSemanticsNode().boundsInRoot.center
        // Holding without moving for longer than the long-press timeout (plus 200 ms) starts the
        // drag before any move.
        from.performTouchInput { down(center); moveBy(Offset.Zero, viewConfiguration.longPressTimeoutMillis + 200) }
        // Over the second row for a frame on its way; the last move and the lift come in one frame.
        compose.onRoot().performTouchInput { moveBy(delta / 2f) }
        compose.waitForIdle()
        compose.onRoot().performTouchInput { moveBy(delta / 2f); up() }
        // Stored order by position, as function ids: the ids at positions 0 and 2 swapped, id 1
        // unmoved between them. The assert after settle checks that the order still holds once
        // later writes are done.
        compose.waitUntil(10_000) { stored().map { it.functionId } == listOf(2, 1, 0, 3, 4, 5, 6, 7) }
        compose.settle()
        assertEquals(listOf(2, 1, 0, 3, 4, 5, 6, 7), stored().map { it.functionId })
        // Dropped, nothing is dragged over the third row: its button is no longer dimmed.
        assertTrue(compose.onNodeWithContentDescription(names[0]).hasPixel(AppThemeColor1.toArgb()))
        // Two back presses leave customize and then Settings before connecting, so the Control
        // screen shows the stored order.
        back()
        compose.settle()
        back()
        compose.connect(host.desktop!!)
        // Brackets are stripped and only button names kept, so the list is the buttons' order on
        // the Control screen.
        val shown = compose.screenTexts().map { it.removeSurrounding("[", "]") }.filter { it in names }
        assertEquals(listOf(names[2], names[1], names[0]) + names.drop(3), shown)
    }

    /**
     * The picker: a valid hex moves hue, saturation and value, an invalid one after it changes nothing,
     * the alpha field empties for a new value, OK returns it.
     */
    @Test
    fun buttonColourIsPickedThroughHexFieldAndRowResetRestoresIt() {
        openCustomize()
        awaitButtons()
        // Tapping the second button opens its sheet.
        val next = compose.onNodeWithContentDescription(names[1])
        next.performClick()
        // Alpha 255 puts FF in front of the hex, giving the stored "FFFF0000".
        pickColour("FF0000", "ZZZZZZ", alpha = "255")
        compose.waitUntil(10_000) { stored()[1].customColorHex == "FFFF0000" }
        assertTrue(stored()[1].useCustomColor)
        assertTrue(next.hasPixel(0xFFFF0000.toInt()))
        // The first "reset" is the row's own reset; the last one on the page resets all rows.
        compose.onAllNodesWithText(s(R.string.reset))[0].performClick()
        // The whole stored row must equal the default row, colour flag and hex included.
        compose.waitUntil(10_000) { stored()[1] == ControlButton.defaultButtons[1] }
        compose.settle()
        assertFalse(next.hasPixel(0xFFFF0000.toInt()))
    }

    @Test
    fun pageColourIsStoredAndControlScreenUsesIt() {
        openCustomize()
        compose.onNodeWithText(s(R.string.change_background)).performClick()
        // No alpha is typed here; the stored value still has FF in front of the green hex.
        pickColour("00FF00")
        compose.waitUntil(10_000) { prefs()[stringPreferencesKey("custom_page_color")] == "FF00FF00" }
        assertEquals(true, prefs()[booleanPreferencesKey("use_custom_page_color")])
        back()
        compose.settle()
        back()
        compose.connect(host.desktop!!)
        val page = compose.onRoot().captureToImage().toPixelMap()
        // Samples one pixel 5 px from the left and bottom edges of the root capture.
        assertEquals(0xFF00FF00.toInt(), page[5, page.height - 5].toArgb())
    }

    @Test
    fun resetAllRestoresDefaultButtons() {
        // Stores every default button with its position mirrored (p becomes 7 − p, so 0 goes to 7)
        // and a custom green colour, so nothing matches the defaults before the reset.
        runBlocking(Dispatchers.IO) {
            ControlButton.getDefaultButtons().forEach {
                dao().insert(it.copy(position = 7 - it.position, useCustomColor = true, customColorHex = "FF00FF00"))
            }
        }
        openCustomize()
        // The last "reset" node on the page is the reset-all control.
        compose.onAllNodesWithText(s(R.string.reset)).onLast().performClick()
        // Passes only when positions, colours and ids all equal the defaults again.
        compose.waitUntil(10_000) { stored() == ControlButton.getDefaultButtons() }
    }

    @Test
    fun withoutProEntryShowsProDialogAndButtonShowsProAlertStoringNothing() {
        openCustomize()
        compose.waitFor(s(R.string.customize_feature_title))
        // Behind the dialog, as the page's own guard sees a tap.
        compose.onNodeWithContentDescription(names[0]).performClick()
        compose.waitFor(s(R.string.pro_required_title))
        compose.settle()
        // The use-colour label is absent, so no button sheet opened.
        assertFalse(s(R.string.use_color) in compose.screenTexts())
        // An empty table shows the defaults were not written either.
        assertEquals(emptyList<ControlButton>(), stored())
        // The last OK belongs to the Pro alert on top. The remaining OK closes the Pro dialog,
        // after which the contact-support text must appear.
        compose.onAllNodesWithText(s(R.string.ok)).onLast().performClick()
        compose.onNodeWithText(s(R.string.ok)).performClick()
        compose.waitFor(s(R.string.contact_support))
    }
}
