package com.welrilio.messenger.nearby.relay

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject

/**
 * The relay signing key of one owner for one server and authority: an EC P-256 key held in
 * AndroidKeyStore. The server certifies its public half in relay identities and permits.
 */
class StrangerRelayKeys(
    owner: String,
    server: String,
    authority: String,
    private val account: NearbyAccountGuard,
) {
    private val alias = RelayEnvelope.digest("$owner\n$server\n$authority".toByteArray(Charsets.UTF_8))

    /** Runs [block] with the standard base64 X.509 public key and the private key, made on first use. */
    fun <T> withKey(block: (String, PrivateKey) -> T): T = account.current {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        if (!store.containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER).run {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
                generateKeyPair()
            }
        }
        val entry = store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
        block(Base64.getEncoder().encodeToString(entry.certificate.publicKey.encoded), entry.privateKey)
    }

    fun publicKey(): String = withKey { publicKey, _ -> publicKey }

    /** Body of the identity request: the key the relay identity is to certify. */
    fun identityEnrollment(): JSONObject = JSONObject().put("publicKey", publicKey())

    /** Body of the permit request for one chat and context, bound to this key. */
    fun enrollment(chat: String, context: String): JSONObject =
        JSONObject().put("chat", chat).put("context", context).put("publicKey", publicKey())

    /** Stages the message as a chained source for [peer], signed with this key under [permit]. */
    fun prepareChain(exchange: RelayExchange, chat: String, message: String, peer: String, permit: String): RelaySpool.Entry =
        withKey { _, key -> exchange.prepareStranger(chat, message, peer, permit, key, StrangerRelayChain.MAX_HELPERS) }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
    }
}
