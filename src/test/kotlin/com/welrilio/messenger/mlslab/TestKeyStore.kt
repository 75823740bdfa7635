/*
 * Registers a Java security provider named AndroidKeyStore with a KeyStore and an AES
 * KeyGenerator, both backed by one in-memory map from alias to secret key. Generator takes the
 * alias from the KeyGenParameterSpec given at init and stores each generated key under it. Store
 * then serves lookups, imports, deletions and alias queries from that same map. The map lives in
 * the object, so keys persist across install calls made from the same class loader.
 */
package com.welrilio.messenger.mlslab

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The JVM under Robolectric has no "AndroidKeyStore" provider. Tests install this in-memory one:
 * AES keys generated from a KeyGenParameterSpec are kept under its alias.
 */
object TestKeyStore {
    /**
     * engineAliases copies the key set before enumerating, so the enumeration does not walk the
     * live map.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    fun install() {
        // One installed by another Robolectric sandbox can't read this sandbox's key specs: it is replaced.
        Security.getProvider("AndroidKeyStore")?.let { if (it.javaClass.classLoader === javaClass.classLoader) return; Security.removeProvider(it.name) }
        // The provider lists class names, so the JCA creates Store and Generator by reflection.
        // Both are public nested classes with no-argument constructors.
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory test keystore") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Only a KeyGenParameterSpec is accepted: any other spec throws ClassCastException. The
         * alias is held until generation.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * The requested key size is ignored, and keys are always 32 bytes.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Thirty-two random bytes as an AES key, stored under the alias. Generating before a spec
         * init throws IllegalStateException from checkNotNull.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[checkNotNull(alias)] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * There are no certificates: entries are only secret keys.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Only a SecretKey can be imported, and other key types throw ClassCastException. The
         * password and chain are ignored.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        /**
         * Raw-byte entries and certificate entries are not supported.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Nothing is written or read: the map is the whole store, and it lasts only as long as
         * this object.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
