/*
 * Builds a support mail with a diagnostic block of device details and saved settings, then opens a
 * chooser of mail apps. Settings are read once from the app's preferences DataStore, so the
 * function suspends until that snapshot arrives, and any missing key falls back to a default that
 * is written into the log. The pro flag comes from PersistDataManager's shared instance, and the
 * device name is read from system settings with a localized fallback.
 */
package com.selmetra.android.helpers

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.selmetra.android.BuildConfig
import com.selmetra.android.R
import com.selmetra.android.ui.getDataStore
import kotlinx.coroutines.flow.first
import java.util.Locale

class MailManager {
    companion object {
        suspend fun contactSupport(context: Context) {
            var logSettings = ""
            // first() suspends until the current snapshot is available; each missing key takes the
            // default on its line, for example design "0" or brightness 0.25.
            val savedData = getDataStore(context).data.first()
            val savedDesign = savedData[stringPreferencesKey("design")] ?: "0"
            val savedKeepDisplayActive = savedData[booleanPreferencesKey("keep_display_active")] ?: true
            val savedAdjustBrightness = savedData[booleanPreferencesKey("adjust_brightness")] ?: false
            val savedAdjustBrightnessValue = savedData[floatPreferencesKey("adjust_brightness_value")] ?: 0.25
            val savedHapticFeedback = savedData[booleanPreferencesKey("haptic_feedback")] ?: true
            val savedEnableLaserpointer = savedData[booleanPreferencesKey("enable_laserpointer")] ?: true

            // Up to API S the name comes from a secure setting; later versions use the global
            // device name. A null result, a thrown exception or an empty string all become the
            // localized unknown text.
            var deviceName = try {
                when {
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.S -> {
                        Settings.Secure.getString(
                            context.contentResolver,
                            "bluetooth_name"
                        ) ?: context.getString(R.string.unknown)
                    }

                    else -> {
                        Settings.Global.getString(
                            context.contentResolver,
                            Settings.Global.DEVICE_NAME
                        ) ?: context.getString(R.string.unknown)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                context.getString(R.string.unknown)
            }
            if(deviceName.isEmpty())
                deviceName = context.getString(R.string.unknown)
            val isPro = PersistDataManager.getInstance().hasPro

            // The log is built by concatenation: a dashed separator, a General block, then a
            // Settings block, each line written as label: value.
            logSettings += "\n----------------\n"
            logSettings += "General\n--------\n"
            logSettings += "OS Version: Android API ${Build.VERSION.SDK_INT}\n"
            logSettings += "App Version: ${BuildConfig.VERSION_NAME}\n"
            logSettings += "Device: ${Build.MODEL}\n"
            logSettings += "Locale: ${Locale.getDefault().displayLanguage}\n"

            logSettings += "----------------\n"
            logSettings += "Settings:\n--------\n"
            logSettings += "Design: ${savedDesign}\n"
            logSettings += "Pro: ${isPro}\n"
            logSettings += "Device name: ${deviceName}\n"
            logSettings += "Keep screen on: ${savedKeepDisplayActive}\n"
            logSettings += "Adjust display brightness: ${savedAdjustBrightness}\n"
            logSettings += "Adjustment value: ${savedAdjustBrightnessValue}\n"
            logSettings += "Haptic feedback: ${savedHapticFeedback}\n"
            logSettings += "Laserpointer: ${savedEnableLaserpointer}\n"
            logSettings += "----------------\n\n"

            val to = arrayOf("feedback@mail.example")
            var message = context.resources.getString(R.string.mail_messsage)
            // The blank lines leave room for the user to write between the message text and the
            // diagnostic heading.
            message += "\n\n"
            message += "\n\n"
            message += "\n"
            message += context.resources.getString(R.string.mail_diagnostic)
            message += logSettings

            // EXTRA_EMAIL takes an array of recipients, and the message/rfc822 type limits the
            // chooser to apps that handle email.
            val intent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_EMAIL, to)
                putExtra(Intent.EXTRA_SUBJECT, "SelmeTra Feedback & Support")
                putExtra(Intent.EXTRA_TEXT, message)
                type = "message/rfc822"
            }
            val chooserIntent = Intent.createChooser(intent, context.resources.getString(R.string.choose_mail_client))
            // NEW_TASK is required because context may not be an Activity, and starting an
            // activity from a context that is not an Activity needs this flag.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)
        }
    }
}
