/*
 * Holds one recovery operation for a number, checks every field combination on construction,
 * builds the request body for it, and round-trips it through a versioned JSON record. Because
 * parse goes through the constructor, a record that breaks the init rules throws instead of
 * loading.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.normalizeShumNumber
import java.util.UUID
import org.json.JSONObject

data class RecoveryOperation(
    val binding: String,
    val owner: String,
    val kind: RecoveryKind,
    val number: String,
    val id: String,
    val revision: Long,
    val newCode: ShumRecoveryCode,
    val oldCode: ShumRecoveryCode? = null,
    val newSecret: String? = null,
    val phase: RecoveryPhase = RecoveryPhase.PREPARED,
    val receipt: RecoveryReceipt? = null
) {
    init {
        // The number must already be in the form normalizeShumNumber gives, so normalising it
        // again changes nothing.
        require(binding.isNotBlank() && number == normalizeShumNumber(number))
        // Owner is accepted only if DeviceCredential.create takes it with a 43-character secret
        // and keeps it as the device id.
        require(DeviceCredential.create(owner, "A".repeat(43))?.deviceId == owner)
        // Only the canonical lowercase UUID text survives the round trip, so an uppercase id
        // fails; revision must be below 9_007_199_254_740_991.
        require(UUID.fromString(id).toString() == id && revision in 0 until 9_007_199_254_740_991)
        // RESTORE needs both oldCode and newSecret; any other kind must lack at least one.
        require((kind == RecoveryKind.RESTORE) == (oldCode != null && newSecret != null))
        // SETUP carries only the new code.
        require(kind != RecoveryKind.SETUP || (oldCode == null && newSecret == null && receipt == null))
        require(newSecret == null || DeviceCredential.create(owner, newSecret) != null)
        // A restore holds a receipt exactly when it is ACKNOWLEDGED.
        if (kind == RecoveryKind.RESTORE) require((phase == RecoveryPhase.ACKNOWLEDGED) == (receipt != null))
    }

    /**
     * SETUP sends the revision and the new code's verifier; any other kind sends the old code
     * itself, and requireNotNull throws if it is missing.
     */
    fun request(): JSONObject {
        val value = JSONObject().put("operationId", id)
        return if (kind == RecoveryKind.SETUP) value.put("revision", revision).put("codeHash", newCode.verifier(number)) else
            value.put("number", number).put("code", requireNotNull(oldCode).value).put("newSecret", newSecret).put("newCodeHash", newCode.verifier(number))
    }

    /**
     * Unlike request, this keeps raw codes and the secret; JSONObject.NULL lets parse's isNull
     * checks restore the nulls.
     */
    fun json(): JSONObject = JSONObject()
        .put("version", 1).put("binding", binding).put("owner", owner).put("kind", kind.name)
        .put("number", number).put("id", id).put("revision", revision).put("newCode", newCode.value)
        .put("oldCode", oldCode?.value ?: JSONObject.NULL)
        .put("newSecret", newSecret ?: JSONObject.NULL).put("phase", phase.name)
        .put("receipt", receipt?.json() ?: JSONObject.NULL)

    /**
     * Codes and the secret are kept out of logs.
     */
    override fun toString(): String = "RecoveryOperation($kind, $phase, secrets=<redacted>)"

    companion object {
        fun parse(json: JSONObject): RecoveryOperation = json.run {
            require(getInt("version") == 1)
            RecoveryOperation(
                getString("binding"), getString("owner"), RecoveryKind.valueOf(getString("kind")),
                getString("number"), getString("id"), getLong("revision"),
                requireNotNull(ShumRecoveryCode.parse(getString("newCode"))),
                if (isNull("oldCode")) null else requireNotNull(ShumRecoveryCode.parse(getString("oldCode"))),
                if (isNull("newSecret")) null else getString("newSecret"),
                RecoveryPhase.valueOf(getString("phase")),
                if (isNull("receipt")) null else RecoveryReceipt.parse(getJSONObject("receipt"))
            )
        }
    }
}
