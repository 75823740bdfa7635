/*
 * Registers a provider named AndroidKeyStore that gives a keystore, an AES key generator and an
 * AES/GCM cipher, so code that asks for them runs under Robolectric. One map keyed by alias holds
 * the keys and is shared by Generator and Store. Each key is wrapped in HiddenKey, whose encoded
 * form is null, and KeystoreCipher unwraps it and hands each operation to the JDK's SunJCE
 * AES/GCM. install must run before app code first asks for the keystore; the test classes call it
 * from @BeforeClass.
 */
package com.welrilio.messenger.network

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Stands in for the Android Keystore, which Robolectric lacks: AES keys kept in memory, their bytes hidden. */
object TestKeyStore {
    /**
     * One concurrent map shared by every instance and every test in this classloader; only
     * engineDeleteEntry removes entries.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // One installed by another Robolectric sandbox can't read this sandbox's key specs: it is replaced.
        Security.getProvider("AndroidKeyStore")?.takeIf { it.javaClass.classLoader !== javaClass.classLoader }?.let { Security.removeProvider(it.name) }
        // The provider is added only when none exists, so repeated calls in one sandbox keep the
        // one already registered.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(object : Provider("AndroidKeyStore", "1", "test keystore") {
                init {
                    // Services are registered by class name, and JCA creates them by reflection
                    // with their no-argument constructors.
                    put("KeyStore.AndroidKeyStore", Store::class.java.name)
                    put("KeyGenerator.AES", Generator::class.java.name)
                    put("Cipher.AES/GCM/NoPadding", KeystoreCipher::class.java.name)
                }
            })
        }
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * engineGenerateKey files the key under whatever alias the last spec-based init set.
         */
        private var alias = ""

        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Only the alias is taken from the spec; a spec of another type throws ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * The requested key size is ignored; every generated key has 32 bytes.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * A fresh random key, stored under the alias, replaces any earlier key that had the same
         * alias.
         */
        override fun engineGenerateKey(): SecretKey =
            HiddenKey(SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")).also { keys[alias] = it }
    }

    /** A keystore key: ciphers use it, its bytes stay hidden as the Android Keystore hides them. */
    class HiddenKey(val material: SecretKey) : SecretKey {
        override fun getAlgorithm(): String = material.algorithm
        override fun getFormat(): String? = null
        /**
         * With null format and encoding, the key bytes cannot be read out through the key, just as
         * with real keystore keys.
         */
        override fun getEncoded(): ByteArray? = null
    }

    /** The keystore's AES/GCM: the JDK's, run with a hidden key's material (other keys go to the JDK's own). */
    class KeystoreCipher : CipherSpi() {
        /**
         * SunJCE is named so that the delegate is the JDK cipher and never this provider's own
         * registration of the same transformation.
         */
        private val cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")
        /**
         * Any key that is not a HiddenKey is refused with InvalidKeyException.
         */
        private fun material(key: Key) = (key as? HiddenKey ?: throw InvalidKeyException("not a keystore key")).material
        /**
         * Mode and padding are already fixed by the transformation this cipher is registered for.
         */
        override fun engineSetMode(mode: String) = Unit
        override fun engineSetPadding(padding: String) = Unit
        override fun engineGetBlockSize() = cipher.blockSize
        override fun engineGetOutputSize(inputLen: Int) = cipher.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = cipher.iv
        override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = cipher.init(opmode, material(key), random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            cipher.init(opmode, material(key), params, random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            cipher.init(opmode, material(key), params, random)
        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = cipher.updateAAD(src, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = cipher.update(input, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
            cipher.update(input, offset, len, output, outOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray =
            if (input == null) cipher.doFinal() else cipher.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
            if (input == null) cipher.doFinal(output, outOffset) else cipher.doFinal(input, offset, len, output, outOffset)
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns a SecretKeyEntry wrapping the stored HiddenKey; the protection parameter is
         * ignored.
         */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = keys[alias]?.let(KeyStore::SecretKeyEntry)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * Only secret keys are held, so there are no certificates or creation dates.
         */
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        /**
         * The password and chain are ignored; a key that is not a SecretKey throws
         * ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Aliases are copied first, so the enumeration does not change if the map changes later.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Store and load do nothing: the contents live only in the map, and loading never clears
         * it.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
