/*
 * Runs MainActivity under Robolectric against a StandInDesktop that a Host rule provides. Host is
 * the outer rule, so it is in place before the activity starts and outlives it. Each test
 * connects, acts through taps, key events, broadcasts or the desktop itself, then checks what the
 * desktop received, what the screen shows or the window flags. Helpers shared by these tests turn
 * desktop traffic into a command list, tap by text or description, press volume up, and list the
 * runnables waiting on the main looper. ControlProTest repeats the volume-key case with Pro turned
 * on.
 */
package com.selmetra.android

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.selmetra.android.stubs.desktop.StandInDesktop
import com.selmetra.android.stubs.desktop.StandInDesktop.Channel
import com.selmetra.android.ui.ControlViewModel
import com.selmetra.android.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Both classes pass this to Host, so volume-button control is on in each, and only Pro decides
 * whether the key sends a command.
 */
private val volumeButtonsOn = { p: MutablePreferences ->
    p[booleanPreferencesKey("control_with_volume_buttons")] = true
}

/** The commands after the connect request, keep-alives left out. */
internal fun StandInDesktop.commands() =
    received.filter { it.channel == Channel.COMMAND && it.text != "online" }.drop(1).map { it.text }

/**
 * Waits until the text is present, then clicks the first node whose text or content description
 * matches, so a duplicate label always resolves to the earliest node.
 */
internal fun ComposeTestRule.tap(text: String) {
    waitFor(text)
    onAllNodes(hasText(text) or hasContentDescription(text))[0].performClick()
}

/**
 * Sends a key down followed by a key up, so the activity sees one whole press.
 */
private fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.volumeUp() =
    activityRule.scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
    }

/** The class names of the runnables queued on the main looper. */
private fun queuedRunnables(): List<String> {
    // mMessages is the head of the queue's linked list of messages, and Message.next links each
    // one to the following.
    val head = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
    val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
    // The walk stops at the first null next. Only messages with a callback, that is posted
    // runnables, yield a name.
    return generateSequence(head.get(Looper.getMainLooper().queue) as Message?) { next.get(it) as Message? }
        .mapNotNull { it.callback?.javaClass?.name }.toList()
}

@RunWith(RobolectricTestRunner::class)
class ControlTest {
    /**
     * Host.desktop() supplies the desktop, so the non-null assertion in the getter below holds for
     * this class.
     */
    private val host = Host(Host.desktop(), prefs = volumeButtonsOn)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val desktop: StandInDesktop get() = host.desktop!!
    private fun string(id: Int) = host.app.getString(id)
    /**
     * Checks what is on screen right now, without waiting.
     */
    private fun shown(id: Int) = string(id) in compose.screenTexts()

    @Test
    fun buttonsPointerPadAndKeepAliveReachTheDesktop() {
        // The taps and the pad gestures must give exactly four commands in this order. The drag of
        // three moves and the single click together give only one laser-pointer message.
        compose.connect(desktop)
        compose.tap("Next slide")
        compose.tap("Previous slide")
        compose.tap("Laser pointer")
        compose.waitFor("Laser pointer pad")
        compose.onNodeWithContentDescription("Laser pointer pad").performTouchInput {
            down(center)
            repeat(3) { moveBy(Offset(100f, 0f)) }
            up()
        }
        compose.onNodeWithContentDescription("Laser pointer pad").performTouchInput { click() }
        val pointer = { desktop.received.filter { it.channel == Channel.LASER_POINTER }.map { it.text } }
        // Waits for lmc because it is the last command expected, and the pointer message travels
        // on its own channel.
        compose.waitUntil(10_000) { "lmc" in desktop.commands() && pointer().isNotEmpty() }
        assertEquals(listOf("sr", "sl", "tlp", "lmc"), desktop.commands())
        assertEquals(1, pointer().size)
        // The pointer message is passed as the assertion message, so a mismatch prints what
        // actually arrived.
        assertTrue(pointer()[0], pointer()[0].matches(Regex("cds_\\d+_0")))

        val online = { desktop.received.count { it.text == "online" } }
        val before = online()
        // Advancing the main looper's clock by 15 seconds lets a delayed keep-alive run, so the
        // count of online messages has to grow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        compose.waitUntil(10_000) { online() > before }
    }

    @Test
    fun screenStaysOnWhileShownAndWarnsOnceAtLowBattery() {
        compose.connect(desktop)
        assertTrue(keepsScreenOn())
        // Two readings of 5 out of 100 are sent. The looper is idled after each one, so the
        // receiver handles it before the next arrives.
        repeat(2) {
            host.app.sendBroadcast(
                Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100)
            )
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitFor(string(R.string.low_battery))
        // After dismissal the warning must be gone, even though both low readings have already
        // been delivered.
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.settle()
        assertFalse(shown(R.string.low_battery))

        // Back on the Control screen asks for confirmation. After OK the app returns to device
        // selection, where the keep-screen-on flag must be cleared.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.tap("OK")
        compose.waitFor(string(R.string.select_device))
        assertFalse(keepsScreenOn())
    }

    @Test
    fun volumeKeysSendNothingWithoutPro() {
        compose.connect(desktop)
        // The tap that follows is a marker. Once its sl has arrived, anything the volume press
        // would have sent should have arrived before it.
        compose.volumeUp()
        compose.tap("Previous slide")
        compose.waitUntil(10_000) { "sl" in desktop.commands() }
        assertEquals(listOf("sl"), desktop.commands())
    }

    @Test
    fun confirmedDisconnectReturnsToDevicesWithoutTheDroppedDialog() {
        compose.connect(desktop)
        compose.tap(string(R.string.disconnect))
        // Cancel closes the confirmation and leaves the presentation screen showing.
        compose.tap("Cancel")
        compose.settle()
        assertFalse(shown(R.string.disconnect_description))
        assertTrue(shown(R.string.presentation))

        compose.tap(string(R.string.disconnect))
        compose.tap("OK")
        compose.waitFor(string(R.string.select_device))
        // Waiting until the desktop has no clients left ensures the disconnect has finished before
        // the test checks that the dropped-connection dialog stayed hidden.
        compose.waitUntil(10_000) { desktop.connectedClients.isEmpty() }
        compose.settle()
        assertFalse(shown(R.string.disconnected_title))
        assertFalse(shown(R.string.presentation))
    }

    @Test
    fun dropFromTheDesktopShowsTheDisconnectedDialog() {
        compose.connect(desktop)
        // Here the desktop ends the link, not the app, so the disconnected dialog is expected.
        desktop.dropConnection()
        compose.waitFor(string(R.string.disconnected_description))
        compose.tap(string(R.string.ok))
        compose.waitFor(string(R.string.select_device))
    }

    /** Closing the app on the Control screen leaves no keep-alive queued on the main looper. */
    @Test
    fun closingTheAppEndsTheKeepAlive() {
        compose.connect(desktop)
        // Closing destroys the activity, and the main looper's queue is then read directly.
        compose.activityRule.scenario.close()
        // The check passes when no queued runnable's class name starts with ControlViewModel's
        // class name.
        assertTrue(queuedRunnables().none { it.startsWith(ControlViewModel::class.java.name) })
    }

    @Test
    fun outdatedDesktopShowsTheOutdatedDialog() {
        // The info string holds three fields joined with StandInDesktop.SPLIT. The test expects
        // version 1.5.2 to bring up the outdated dialog.
        desktop.info = listOf("SelmeTraDesktop", "1.5.2", "Windows").joinToString(StandInDesktop.SPLIT)
        compose.connect(desktop)
        compose.waitFor(string(R.string.outdated_description))
        compose.tap(string(R.string.ok))
        compose.settle()
        assertFalse(shown(R.string.outdated_description))
    }

    private fun keepsScreenOn(): Boolean {
        var on = false
        // onActivity runs the block before it returns, so on is set by the time it is read.
        compose.activityRule.scenario.onActivity {
            // The infix and binds tighter than !=, so this tests the single flag bit.
            on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        return on
    }
}

@RunWith(RobolectricTestRunner::class)
class ControlProTest {
    /**
     * This is the same setup as ControlTest, but with pro = true.
     */
    private val host = Host(Host.desktop(), pro = true, prefs = volumeButtonsOn)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun volumeUpGoesToTheNextSlideWithPro() {
        compose.connect(host.desktop!!)
        // With Pro, volume up must send sr, the same command that Next slide sends.
        compose.volumeUp()
        compose.waitUntil(10_000) { "sr" in host.desktop!!.commands() }
        // With Pro the note index follows the slide; while the slide count is unknown that asks for the note.
        assertEquals(listOf("sr"), host.desktop!!.commands().filter { !it.startsWith("rn_") })
    }
}
