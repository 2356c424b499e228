/*
 * Robolectric tests of a first start. The splash theme gives way to the app theme, and the guide
 * leads to the Devices tab. Settings opens from the bar and Back returns, and a launch with the
 * feedback shortcut intent starts the support mail chooser.
 */
package com.selmetra.android

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.selmetra.android.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host(firstRun = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun text(id: Int) = host.app.getString(id)

    /**
     * A tab counts as shown once a node with its label is also selected; the wait lasts up to 10
     * seconds.
     */
    private fun waitForTab(id: Int) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text(id)) and isSelected()).fetchSemanticsNodes().isNotEmpty()
    }

    /** The splash theme hands over to the app theme; the guide, then Devices, Settings from the bar and back. */
    @Test
    fun startsThroughGuideToDevicesAndSettings() {
        val activity = compose.activity
        // The manifest declares the splash theme, while the running activity must already have
        // switched to the app theme.
        assertEquals(R.style.Theme_SelmeTra_SplashScreen, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertEquals(R.style.Theme_SelmeTra, activity.themeResId)
        compose.waitFor(text(R.string.guide1_title))
        compose.onNodeWithContentDescription("Close").performClick()
        waitForTab(R.string.select_device)
        compose.onNodeWithText(text(R.string.settings)).performClick()
        waitForTab(R.string.settings)
        compose.waitFor(text(R.string.language))
        activity.onBackPressedDispatcher.onBackPressed()
        waitForTab(R.string.select_device)
        // Back must also remove the Settings content, not just reselect the Devices tab.
        compose.waitUntil(10_000) { text(R.string.language) !in compose.screenTexts() }
    }

    /** A start without the shortcut extra opens nothing; the feedback shortcut's intent opens the support mail. */
    @Test
    fun feedbackShortcutOpensSupportMail() {
        compose.waitFor(text(R.string.guide1_title))
        compose.settle()
        // After settling, a normal start must not have started any other activity.
        assertNull(shadowOf(host.app).nextStartedActivity)

        // A second MainActivity is launched with the feedback shortcut intent.
        // peekNextStartedActivity leaves the intent in place for the checks below, and use closes
        // the scenario.
        ActivityScenario.launch<MainActivity>(shortcutIntent(host.app, "feedback")).use {
            compose.waitUntil(10_000) { shadowOf(host.app).peekNextStartedActivity() != null }
        }
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, text(R.string.mail_diagnostic) in body && "Device name: ${Host.PHONE_NAME}" in body)
    }
}
