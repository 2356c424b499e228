package com.selmetra.android

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selmetra.android.helpers.BleManager
import com.selmetra.android.stubs.desktop.StandInDesktop
import com.selmetra.android.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val desktop = Host.desktop()
    private val host = Host(desktop)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun text(id: Int) = host.app.getString(id)

    private fun tapDesktop() {
        compose.waitFor(desktop.name)
        compose.onAllNodesWithText(desktop.name)[0].performClick()
    }

    /** Waits for the alert text and checks that no later event replaces it. */
    private fun assertAlertStays(id: Int) {
        compose.waitFor(text(id))
        compose.settle()
        assertTrue(text(id) in compose.screenTexts())
    }

    /** The stand-in is listed by name with its signal level; a tap connects and sends the phone's name. */
    @Test
    fun findsDesktopAndConnects() {
        compose.waitFor(desktop.name)
        compose.onNode(hasContentDescription("Signal level", substring = true)).assertExists()
        compose.connect(desktop)
        assertEquals(Host.PHONE_NAME, desktop.received.first().text)
        assertEquals(false, BleManager.getInstance().isDesktopOutdated)
    }

    /** A refused connect request and an info value without three parts each show their alert. */
    @Test
    fun refusalAndForeignDesktopShowAlerts() {
        desktop.refuseConnect = true
        tapDesktop()
        assertAlertStays(R.string.connection_rejected_description)
        compose.onNodeWithText("OK").performClick()

        desktop.refuseConnect = false
        desktop.info = listOf("SelmeTraDesktop", "1.8.0").joinToString(StandInDesktop.SPLIT)
        tapDesktop()
        assertAlertStays(R.string.error_not_ppt_destop)
        assertEquals(listOf(Host.PHONE_NAME), desktop.received.map { it.text })
    }

    /** Windows 1.5.2 is outdated; 1.5.3 and 2.0 are current (1.8.0 above), after an outdated one too. */
    @Test
    fun windowsVersionRule() {
        for (version in listOf("1.5.2", "1.5.3", "2.0")) {
            desktop.info = listOf("SelmeTraDesktop", version, "Windows").joinToString(StandInDesktop.SPLIT)
            compose.connect(desktop)
            assertEquals(version, version == "1.5.2", BleManager.getInstance().isDesktopOutdated)
            if (version == "1.5.2") compose.tap(text(R.string.ok))
            compose.onAllNodesWithText(text(R.string.disconnect))[0].performClick()
            compose.onNodeWithText("OK").performClick()
        }
    }

    /** Coming back from Settings scans again, with the earlier scan stopped. */
    @Test
    fun comingBackFromSettingsLeavesOneScanRunning() {
        compose.waitFor(desktop.name)
        compose.tap(text(R.string.settings))
        compose.tap(text(R.string.select_device))
        compose.waitFor(desktop.name)
        compose.settle()
        val scanner = host.app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        assertEquals(1, shadowOf(scanner).scanCallbacks.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class DevicesPermissionTest {
    private val host = Host(Host.desktop(), permissions = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** Taps the permission button and answers the request it makes with [result] for each permission. */
    private fun requestAndAnswer(result: Int) {
        compose.onNodeWithText("Request Permission").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Host.PERMISSIONS.toSet(), request.requestedPermissions.toSet())
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    /** Missing permissions show the permission view; denied for good opens the app's settings page, granted finds the desktop. */
    @Test
    fun asksForMissingPermissions() {
        compose.waitFor(host.app.getString(R.string.bluetooth_permission_title))
        requestAndAnswer(PackageManager.PERMISSION_DENIED)
        val settings = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${host.app.packageName}", settings.dataString)

        shadowOf(host.app).grantPermissions(*Host.PERMISSIONS)
        requestAndAnswer(PackageManager.PERMISSION_GRANTED)
        compose.waitFor("Office PC")
    }
}

@RunWith(RobolectricTestRunner::class)
class DevicesBluetoothOffTest {
    private val host = Host(Host.desktop(), bluetooth = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** With Bluetooth off the off view shows; once Bluetooth is on, its "Scan" lists the desktop. */
    @Test
    fun bluetoothOffViewRescans() {
        compose.waitFor(host.app.getString(R.string.bluetooth_gps_disabled_title))
        shadowOf(host.app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        compose.onNodeWithText("Scan").performClick()
        compose.waitFor("Office PC")
    }
}
