/*
 * Stores and reads a pro flag as an encrypted file in app storage, keyed by a master key that
 * MasterKeys creates on first use. encryptPro writes the fixed flag text that decryptPro compares
 * against. Both methods catch every exception and print it; decryptPro then returns false.
 */
package com.selmetra.android.helpers

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets

class KeystoreManager {
    fun decryptPro(context: Context): Boolean {
        return try {
            val spec = MasterKeys.AES256_GCM_SPEC
            val keyAlias = MasterKeys.getOrCreate(spec)
            // Uses the same file name and encryption scheme as encryptPro; a missing file means
            // the flag was never stored, so the method returns false.
            val file = File(context.filesDir, "secure_prefs.bat")
            if(file.exists()) {
                val encryptedFile = EncryptedFile.Builder(
                    file,
                    context,
                    keyAlias,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build()
                val stream = encryptedFile.openFileInput()

                val byteArrayOutputStream = ByteArrayOutputStream()
                // Reads one byte at a time until read returns -1 at end of stream; the whole
                // content must equal the flag text, ignoring case.
                var nextByte: Int = stream.read()
                while (nextByte != -1) {
                    byteArrayOutputStream.write(nextByte)
                    nextByte = stream.read()
                }

                return byteArrayOutputStream.toString().equals("hasPro=true", ignoreCase = true)
            }
            false
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    fun encryptPro(context: Context) {
        try {
            val spec = MasterKeys.AES256_GCM_SPEC
            val keyAlias = MasterKeys.getOrCreate(spec)
            val file = File(context.filesDir, "secure_prefs.bat")
            // The old file is deleted first because EncryptedFile will not open an output stream
            // over an existing file.
            if(file.exists())
                file.delete()
            val encryptedFile = EncryptedFile.Builder(
                file,
                context,
                keyAlias,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            val fileContent = "hasPro=true"
                .toByteArray(StandardCharsets.UTF_8)
            val stream = encryptedFile.openFileOutput()
            stream.write(fileContent)
            stream.flush()
            stream.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
