package com.selmetra.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.res.XmlResourceParser
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.selmetra.android.database.ControlButtonDatabase
import com.selmetra.android.helpers.BleManager
import com.selmetra.android.helpers.PersistDataManager
import com.selmetra.android.stubs.desktop.StandInDesktop
import com.selmetra.android.stubs.keystore.AndroidKeyStoreProvider
import com.selmetra.android.ui.DataStoreKeys
import com.selmetra.android.ui.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The phone as the app finds it, for the tests and the start command: the stand-in keystore
 * registered, Bluetooth (unless [bluetooth] is false) and location on, the app's permissions granted,
 * a device name and a screen brightness, the guide seen unless [firstRun], [prefs] stored and the
 * stand-in [desktop] advertising. Pro only when a test asks for it ([pro]); the start command never
 * does.
 * Robolectric keeps one class loader for many tests, so the app's process-wide singletons are
 * cleared first, as a new process would have them.
 */
class Host(
    val desktop: StandInDesktop? = null,
    private val firstRun: Boolean = false,
    private val permissions: Boolean = true,
    private val bluetooth: Boolean = true,
    private val pro: Boolean = false,
    private val prefs: (MutablePreferences) -> Unit = {},
) : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            clearProcessState()
            PersistDataManager.getInstance().hasPro = pro
            AndroidKeyStoreProvider.install()
            if (permissions) shadowOf(app).grantPermissions(*PERMISSIONS)
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(bluetooth)
            Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, PHONE_NAME)
            Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
            runBlocking {
                app.dataStore.edit {
                    if (!firstRun) it[DataStoreKeys.GUIDE_SHOWN] = true
                    prefs(it)
                }
            }
            desktop?.start()
            try {
                base.evaluate()
            } finally {
                desktop?.stop()
            }
        }
    }

    private fun clearProcessState() {
        PersistDataManager.getInstance().hasPro = false
        PersistDataManager.getInstance().setLastSlideIndex(0)
        setStatic(ControlButtonDatabase::class.java, "INSTANCE", null)
        setStatic(BleManager::class.java, "cachedManager", null)
        val delegate = Class.forName("com.selmetra.android.ui.AppDataStoreKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    private fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    companion object {
        const val PHONE_NAME = "Test Phone"
        val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

        fun desktop(version: String = "1.8.0", os: String = "Windows", notes: List<String> = emptyList()) =
            StandInDesktop("Office PC", "SelmeTraDesktop", version, os, notes)
    }
}

/** Lets the app's work on other threads (DataStore, Room, the desktop) reach the screen. */
fun ComposeTestRule.settle() = repeat(3) {
    waitForIdle()
    Thread.sleep(200)
}

/** Waits until a node with this text or content description shows. */
fun ComposeTestRule.waitFor(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) {
    onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
}

/** Taps the stand-in desktop in the Devices list and waits for the Control screen. */
fun ComposeTestRule.connect(desktop: StandInDesktop) {
    waitFor(desktop.name)
    onAllNodesWithText(desktop.name)[0].performClick()
    waitFor(ApplicationProvider.getApplicationContext<Application>().getString(R.string.disconnect))
    settle()
}

/** Every text and content description on the screen, dialogs included, in tree order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** The intent that launcher shortcut [id] of res/xml/shortcuts.xml declares, read from the resource. */
fun shortcutIntent(context: Context, id: String): Intent {
    val android = "http://schemas.android.com/apk/res/android"
    val xml = context.resources.getXml(R.xml.shortcuts)
    var shortcut: String? = null
    var intent: Intent? = null
    while (xml.next() != XmlResourceParser.END_DOCUMENT) {
        if (xml.eventType != XmlResourceParser.START_TAG) continue
        fun attribute(name: String) = xml.getAttributeValue(android, name)
        when {
            xml.name == "shortcut" -> shortcut = attribute("shortcutId")
            shortcut != id -> {}
            xml.name == "intent" -> intent = Intent(attribute("action"))
                .setClassName(attribute("targetPackage"), attribute("targetClass"))
            xml.name == "extra" -> intent?.putExtra(attribute("name"), attribute("value"))
        }
    }
    return requireNotNull(intent) { "no shortcut $id" }
}
