package com.selmetra.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.selmetra.android.stubs.desktop.StandInDesktop
import com.selmetra.android.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: runs MainActivity on the Robolectric host as a phone
 * would have it, with the stand-in desktop advertising, plays the steps given in -Dsteps
 * (separated by '|') and after each prints the screen's texts and what the desktop received and
 * saves a screenshot under target/screens/. Steps: tap:<text>, longpress:<text>,
 * type:<field text>=<new text>, back, volume-up, volume-down, wait:<ms>, drop (the desktop drops
 * the connection). The desktop is set with -Ddesktop.version, -Ddesktop.os, -Ddesktop.notes
 * (separated by '|') and -Ddesktop.refuse=true.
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
    private val compose = createAndroidComposeRule<MainActivity>()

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
        val target = hasText(argument) or hasContentDescription(argument)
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
            step.startsWith("tap:") -> compose.onAllNodes(target)[0].performClick()
            step.startsWith("longpress:") -> compose.onAllNodes(target)[0].performTouchInput { longClick() }
            step.startsWith("type:") -> compose.onAllNodes(
                hasSetTextAction() and (hasText(argument.substringBefore('=')))
            )[0].performTextReplacement(argument.substringAfter('='))
            else -> error("unknown step: $step")
        }
        compose.settle()
    }

    private fun show(index: Int, step: String) {
        println("== step $index: $step")
        println("screen: " + compose.screenTexts().joinToString(" | "))
        println("desktop received: " + desktop.received.joinToString(" ") { it.text })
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
