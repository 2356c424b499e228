// Stand-in for the Android keystore (the device's secure key hardware and its "AndroidKeyStore"
// JCA provider), which the host here lacks. A plain JCA provider registered under the same name,
// offering what androidx.security.crypto (MasterKeys, EncryptedFile) and Tink's Android keystore
// client ask for: KeyStore "AndroidKeyStore" (load(null), containsAlias, getKey, setEntry,
// deleteEntry) and KeyGenerator "AES" initialised with a KeyGenParameterSpec, which stores the
// generated key under the spec's keystore alias. Keys are kept in memory only (as long as the
// provider stays installed, at most the life of the process), as plain SecretKeySpecs, so the
// default provider's "AES/GCM/NoPadding" Cipher accepts them. Call install() before the first
// use (the start and the tests do).
package com.selmetra.android.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@Suppress("DEPRECATION")
class AndroidKeyStoreProvider : Provider(NAME, 1.0, "In-memory stand-in for the Android keystore") {

    // alias -> key; shared by every KeyStore and KeyGenerator this provider hands out
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", NAME, KeyStoreEngine::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreEngine(secretKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator(secretKeys)
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Registers the provider once (again only if one from another class loader is in place). */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) is AndroidKeyStoreProvider) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

/** KeyStore "AndroidKeyStore": secret-key entries only, no certificates, nothing on disk. */
private class KeyStoreEngine(private val keys: ConcurrentHashMap<String, SecretKey>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("keys are kept in memory only")
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        if (key !is SecretKey) throw KeyStoreException("only secret keys are kept")
        keys[alias] = SecretKeySpec(key.encoded, key.algorithm)
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw KeyStoreException("protected key entries are not supported")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw KeyStoreException("certificate entries are not supported")
    }

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
}

/** KeyGenerator "AES": makes a random key of the spec's size and keeps it under the spec's alias. */
private class AesKeyGenerator(private val keys: ConcurrentHashMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) {
        throw IllegalStateException("cannot initialize without a KeyGenParameterSpec")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw IllegalStateException("cannot initialize without a KeyGenParameterSpec")
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("not initialized")
        val bytes = ByteArray(spec.keySize / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, "AES")
        keys[spec.keystoreAlias] = key
        return key
    }
}
