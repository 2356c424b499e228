package com.selmetra.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.selmetra.android.stubs.desktop.StandInDesktop
import com.selmetra.android.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: runs MainActivity on the Robolectric host as a phone
 * would have it, with the stand-in desktop advertising, plays the steps given in -Dsteps
 * (separated by '|') and after each prints the screen's texts, what the desktop received and the
 * activities the app started (other apps on a phone), and saves a screenshot under target/screens/.
 * Steps: tap:<text>, longpress:<text>, type:<field text>=<new text>, drag:<text>=<dx>,<dy>, back,
 * volume-up, volume-down, wait:<ms>, drop (the desktop drops the connection); a node a scrolling
 * container holds is scrolled into view first. The desktop is set with -Ddesktop.version,
 * -Ddesktop.os, -Ddesktop.notes (separated by '|') and -Ddesktop.refuse=true; -Dshortcut=<id>
 * starts the app through that launcher shortcut of res/xml/shortcuts.xml.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val desktop = StandInDesktop(
        "Office PC", "SelmeTraDesktop",
        System.getProperty("desktop.version", "1.8.0"), System.getProperty("desktop.os", "Windows"),
        System.getProperty("desktop.notes", "").split('|').filter { it.isNotEmpty() }
    ).apply {
        refuseConnect = System.getProperty("desktop.refuse") == "true"
        printReceived = true
    }
    private val host = Host(desktop, firstRun = true)
    private val shortcut: String? = System.getProperty("shortcut")
    private val compose = AndroidComposeTestRule(
        if (shortcut == null) ActivityScenarioRule(MainActivity::class.java)
        else ActivityScenarioRule<MainActivity>(shortcutIntent(ApplicationProvider.getApplicationContext(), shortcut))
    ) { rule ->
        lateinit var activity: MainActivity
        rule.scenario.onActivity { activity = it }
        activity
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        val steps = System.getProperty("steps", "").split('|').filter { it.isNotBlank() }
        compose.settle()
        show(0, "start")
        steps.forEachIndexed { i, step ->
            play(step.trim())
            show(i + 1, step)
        }
    }

    private fun play(step: String) {
        val argument = step.substringAfter(':')
        fun named(text: String) = hasText(text) or hasContentDescription(text)
        val name = argument.substringBefore('=')
        when {
            step == "back" -> compose.activityRule.scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
            }
            step == "volume-up" || step == "volume-down" -> compose.activityRule.scenario.onActivity {
                val code = if (step == "volume-up") KeyEvent.KEYCODE_VOLUME_UP else KeyEvent.KEYCODE_VOLUME_DOWN
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            step == "drop" -> desktop.dropConnection()
            step.startsWith("wait:") -> compose.mainClock.advanceTimeBy(argument.toLong())
            step.startsWith("tap:") -> node(named(argument)).performClick()
            step.startsWith("longpress:") -> node(named(argument)).performTouchInput { longClick() }
            step.startsWith("type:") -> node(hasSetTextAction() and hasText(name))
                .performTextReplacement(argument.substringAfter('='))
            step.startsWith("drag:") -> {
                val (dx, dy) = argument.substringAfter('=').split(',').map { it.trim().toFloat() }
                node(named(name)).performTouchInput {
                    down(center)
                    repeat(10) { moveBy(Offset(dx, dy) / 10f) }
                    up()
                }
            }
            else -> error("unknown step: $step")
        }
        compose.settle()
    }

    /**
     * The first node that matches. A lazy list composes only what shows, so the scrolling
     * containers (the one holding the node, when it shows) are first scrolled to it.
     */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val shown = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        val holders = compose.onAllNodes(
            if (shown) hasScrollAction() and hasAnyDescendant(matcher) else hasScrollAction()
        )
        holders.fetchSemanticsNodes().indices.forEach { runCatching { holders[it].performScrollToNode(matcher) } }
        return compose.onAllNodes(matcher)[0]
    }

    /** An intent's action, data, addressee, subject and text, with the chooser's inner intent. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.dataString,
        intent.getStringArrayExtra(Intent.EXTRA_EMAIL)?.let { "to: " + it.joinToString() },
        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { "subject: $it" },
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text: $it" },
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "(" + describe(it) + ")" },
    ).joinToString(" | ")

    private fun show(index: Int, step: String) {
        println("== step $index: $step")
        println("screen: " + compose.screenTexts().joinToString(" | "))
        println("desktop received: " + desktop.received.joinToString(" ") { it.text })
        generateSequence { shadowOf(host.app).nextStartedActivity }.forEach { println("app started: " + describe(it)) }
        val file = File("target/screens/step-$index.png").apply { parentFile.mkdirs() }
        // Robolectric's screenshot of several windows needs Java 21; then the activity's window alone.
        val image = runCatching { compose.onRoot().captureToImage().asAndroidBitmap() }.getOrElse {
            lateinit var bitmap: Bitmap
            compose.activityRule.scenario.onActivity {
                val view = it.window.decorView
                bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
            }
            bitmap
        }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
