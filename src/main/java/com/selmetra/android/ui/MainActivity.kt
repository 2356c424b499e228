/*
 * Hosts the Compose navigation UI, restores Pro status when the activity is created and on every
 * resume, and routes launcher shortcut intents. Pro status is read first from the shared
 * PersistDataManager instance, then from the keystore-encrypted flag. A billing connection is
 * opened to restore a purchase only when both report no Pro. Shortcuts are handled in onCreate for
 * fresh launches and in onNewIntent for intents delivered to a running instance.
 */
package com.selmetra.android.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.activity
import com.selmetra.android.data.IABListenerType
import com.selmetra.android.helpers.BillingManager
import com.selmetra.android.helpers.KeystoreManager
import com.selmetra.android.helpers.MailManager
import com.selmetra.android.helpers.PersistDataManager
import com.selmetra.android.ui.theme.SelmeTraTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        activity.onCreate(this)
        super.onCreate(savedInstanceState)
        // Only a new activity handles the shortcut; a recreated one carries the same intent.
        if (savedInstanceState == null) handleShortcut(intent)
        checkPro()

        // Install splash screen
        installSplashScreen()

        setContent {
            SelmeTraTheme {
                AppNavigation()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShortcut(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs again each time the activity returns to the foreground; once hasPro is true the
        // check ends at its first test, so repeated resumes stay cheap.
        checkPro()
    }

    /**
     * Reads Pro status from encrypted storage and, if it is not set, tries to restore it via billing.
     */
    private fun checkPro() {
        try {
            val persist = PersistDataManager.getInstance()
            if (persist.hasPro) return

            val context = applicationContext
            val keystoreManager = KeystoreManager()
            val hasProStored = keystoreManager.decryptPro(context)
            // The decrypted result is cached even when false, so only a true value lets later
            // calls skip the keystore.
            persist.hasPro = hasProStored

            if (!hasProStored) {
                // A nullable var lets the listener drop its own reference; once finally sets it to
                // null, the safe calls become no-ops.
                var billing: BillingManager? = BillingManager(context)
                billing?.connect { type, data ->
                    try {
                        when (type) {
                            IABListenerType.ONLINE_STATUS_CHANGED -> {
                                val isOnline = data as? Boolean
                                if (isOnline == true) {
                                    // A restore is requested only when the status is online; a
                                    // payload that is not a Boolean casts to null and is ignored.
                                    billing?.restorePro()
                                }
                            }
                            IABListenerType.PRO_RESTORE_SUCCESSFUL -> {
                                // The in-memory flag and the encrypted copy are both set, so later
                                // checks end before reaching billing.
                                persist.hasPro = true
                                val km = KeystoreManager()
                                km.encryptPro(context)
                            }
                            else -> {}
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        billing?.disconnect()
                        billing = null
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleShortcut(intent: Intent?) {
        if (intent == null) return
        // An intent without a shortcut_id extra, or with any id other than feedback, does nothing.
        val shortcutId = intent.getStringExtra("shortcut_id") ?: return
        when (shortcutId) {
            "feedback" -> {
                lifecycleScope.launch {
                    MailManager.contactSupport(applicationContext)
                }
            }
        }
    }
}
