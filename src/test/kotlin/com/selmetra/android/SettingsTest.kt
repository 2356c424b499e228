/*
 * Robolectric tests of the Settings screen, run with a desktop available for the control screen.
 * Each test opens Settings from the bar and taps entries through tap, which scrolls the list
 * first. It then checks the outcome in stored DataStore values, window flags, rendered pixels,
 * started intents or the system brightness setting. DataStore writes finish asynchronously, so
 * stored values are polled with waitUntil rather than read once.
 */
package com.selmetra.android

import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.selmetra.android.helpers.PersistDataManager
import com.selmetra.android.ui.Constants
import com.selmetra.android.ui.MainActivity
import com.selmetra.android.ui.dataStore
import com.selmetra.android.ui.theme.DarkBackgroundColor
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
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val host = Host(desktop = Host.desktop())
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun str(id: Int) = host.app.getString(id)
    /**
     * Reads the current DataStore snapshot, blocking the test thread; a key never written reads as
     * null.
     */
    private fun <T> stored(key: Preferences.Key<T>) = runBlocking { host.app.dataStore.data.first()[key] }
    /**
     * Removes and returns the next started activity intent, so successive calls walk through them
     * in order.
     */
    private fun nextIntent() = shadowOf(host.app).nextStartedActivity
    /**
     * getInt without a default throws if the setting was never written, so turnBrightnessOn writes
     * 77 first.
     */
    private fun brightness() = Settings.System.getInt(host.app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    private fun tap(text: String) {
        // The settings list is lazy, so an entry may not be composed until it is scrolled to;
        // onNode needs exactly one scrollable node.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.settle()
    }

    private fun openSettings() {
        compose.onNodeWithText(str(R.string.settings)).performClick()
        compose.settle()
    }

    @Test
    fun keepScreenOnOffIsStoredAndLeavesTheControlScreenFlagOff() {
        openSettings()
        tap(str(R.string.keep_screen_active))
        // The key must be stored as false; a missing key reads as null and keeps the wait going.
        compose.waitUntil { stored(booleanPreferencesKey(Constants.BOOLEAN_SCREEN_ON)) == false }
        compose.onNodeWithText(str(R.string.select_device)).performClick()
        compose.connect(host.desktop!!)
        // On the control screen the keep-screen-on window flag must stay clear.
        assertEquals(0, compose.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkDesignRecoloursTheApp() {
        openSettings()
        // The colour most of the screen's left edge shows: the background, past the bars and lines.
        val pixel = { compose.onRoot().captureToImage().asAndroidBitmap().let { b -> (0 until b.height).groupBy { b.getPixel(2, it) }.maxBy { it.value.size }.key } }
        // pixel groups the rows of column 2 by colour and returns the colour with the most rows:
        // with 1800 white rows and 200 bar and line rows, it returns white.
        assertEquals(android.graphics.Color.WHITE, pixel())
        tap(str(R.string.design))
        compose.onNodeWithText(str(R.string.dark_design)).performClick()
        compose.waitUntil { stored(stringPreferencesKey("design")) == "2" }
        // Lets the recomposition with the new theme finish before the capture.
        compose.settle()
        assertEquals(DarkBackgroundColor.toArgb(), pixel())
    }

    @Test
    fun volumeButtonsNeedPro() {
        openSettings()
        tap(str(R.string.use_volume_buttons))
        compose.waitFor(str(R.string.pro_required_title))
        // The volume-button key must end up stored as false, not merely absent.
        compose.waitUntil { stored(booleanPreferencesKey("control_with_volume_buttons")) == false }
    }

    @Test
    fun languageAndReviewOpenTheirPages() {
        openSettings()
        tap(str(R.string.language))
        // Language must start the locale settings page, and it is taken first, before Review's
        // view intent.
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, nextIntent().action)
        tap(str(R.string.leave_review))
        val review = nextIntent()
        assertEquals(Intent.ACTION_VIEW, review.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.selmetra.android", review.dataString)
    }

    @Test
    fun contactSupportMailCarriesTheStoredSettings() {
        // The values are seeded before Settings opens, so the mail is built from them.
        runBlocking {
            host.app.dataStore.edit {
                it[stringPreferencesKey("design")] = "1"
                it[booleanPreferencesKey("keep_display_active")] = false
                it[booleanPreferencesKey("adjust_brightness")] = true
                it[floatPreferencesKey("adjust_brightness_value")] = 0.5f
                it[booleanPreferencesKey("haptic_feedback")] = false
                it[booleanPreferencesKey("enable_laserpointer")] = false
            }
        }
        openSettings()
        tap(str(R.string.contact_support))
        val chooser = nextIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each expected line must be followed by a newline, so a value only matches whole:
        // "Design: 1" would not pass on "Design: 12". Pro stays false because nothing sets it
        // here.
        listOf(
            "Design: 1", "Pro: false", "Device name: ${Host.PHONE_NAME}", "Keep screen on: false",
            "Adjust display brightness: true", "Adjustment value: 0.5", "Haptic feedback: false", "Laserpointer: false",
        ).forEach { assertTrue(it, text.contains("$it\n")) }
    }

    /** Opens Display with the given Pro flag and write permission and turns brightness adjustment on. */
    private fun turnBrightnessOn(pro: Boolean, canWrite: Boolean) {
        // Sets the in-memory Pro flag for the brightness entry.
        PersistDataManager.getInstance().hasPro = pro
        // A known start value, so that its restoration can be checked.
        Settings.System.putInt(host.app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 77)
        // The WRITE_SETTINGS app op sets whether the app may write system settings: MODE_ERRORED
        // denies it and MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.packageName,
            if (canWrite) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
        )
        openSettings()
        tap(str(R.string.display))
        tap("Adjust display brightness")
    }

    @Test
    fun brightnessPreviewIsWrittenAndRestored() {
        turnBrightnessOn(pro = true, canWrite = true)
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // runCatching turns a failed enabled assertion into false, so the wait polls until the
        // slider is enabled.
        compose.waitUntil { runCatching { slider.assertIsEnabled() }.isSuccess }
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        // The preview value is written to the system brightness setting at once.
        assertEquals(100, brightness())
        compose.waitUntil { stored(floatPreferencesKey("adjust_brightness_value")) == 0.4f }
        // Runs the main-looper tasks due within one second, after which the original brightness of
        // 77 must be back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(77, brightness())
    }

    @Test
    fun brightnessWithoutWritePermissionAsksForIt() {
        turnBrightnessOn(pro = true, canWrite = false)
        compose.waitFor("Settings permission required")
    }

    @Test
    fun brightnessWithoutProShowsTheProAlert() {
        turnBrightnessOn(pro = false, canWrite = true)
        compose.waitFor(str(R.string.pro_required_title))
    }
}
