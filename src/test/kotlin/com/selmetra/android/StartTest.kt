package com.selmetra.android

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selmetra.android.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun startsOnDevicesAndReachesSettings() {
        compose.onAllNodesWithText(host.app.getString(R.string.select_device))[0].assertExists()
        compose.onNodeWithText(host.app.getString(R.string.settings)).performClick()
        compose.onNodeWithText(host.app.getString(R.string.contact_support)).assertExists()
    }
}
