/*
 * Runs recovery setup or restore as a journaled state machine, so a retry resumes from the saved
 * phase. prepare saves a PREPARED operation. submit saves SENT, calls request, then saves
 * ACKNOWLEDGED or REJECTED and runs commit. The journal is cleared afterwards, or later by
 * codeSaved when retained.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.normalizeShumNumber
import org.json.JSONObject
import java.util.UUID

internal class ShumRecoveryFlow(private val journal: RecoveryJournal) {
    /**
     * Passing oldCode selects RESTORE, and a restore also gets a fresh secret taken from another
     * generated code.
     */
    fun prepare(binding: String, owner: String, number: String, revision: Long, oldCode: ShumRecoveryCode? = null): RecoveryOperation {
        check(journal.load() == null) { "Recovery already pending" }
        val operation = RecoveryOperation(
            binding,
            owner,
            if (oldCode == null) RecoveryKind.SETUP else RecoveryKind.RESTORE,
            requireNotNull(normalizeShumNumber(number)),
            UUID.randomUUID().toString(),
            revision,
            ShumRecoveryCode.create(),
            oldCode,
            oldCode?.let { ShumRecoveryCode.create().value.removePrefix("SHUM1-") },
        )
        journal.save(operation)
        return operation
    }

    fun discardUnsentOrRejected() {
        val operation = journal.load() ?: return
        // A SENT or ACKNOWLEDGED operation throws here, because the server may already have
        // applied it.
        check(operation.phase == RecoveryPhase.PREPARED || operation.phase == RecoveryPhase.REJECTED)
        journal.clear()
    }

    fun submit(
        request: (RecoveryOperation) -> JSONObject,
        commit: (RecoveryOperation) -> Unit,
    ) {
        submit(request, commit, false)
    }

    fun submit(
        request: (RecoveryOperation) -> JSONObject,
        commit: (RecoveryOperation) -> Unit,
        retainAcknowledged: Boolean,
    ) {
        var operation = requireNotNull(journal.load())
        check(operation.phase != RecoveryPhase.REJECTED)
        // An ACKNOWLEDGED operation skips the request and only reruns commit, so a crash before
        // clearing does not resend.
        if (operation.phase != RecoveryPhase.ACKNOWLEDGED) {
            operation = operation.copy(phase = RecoveryPhase.SENT)
            journal.save(operation)
            val response = try {
                request(operation)
            } catch (error: TransportException) {
                // Only these errors mark the operation REJECTED. Any other failure leaves it SENT
                // for a retry, and the error is always rethrown.
                when {
                    operation.kind == RecoveryKind.SETUP && error.httpStatus == 409 && error.errorCode == "recovery_changed" ->
                        journal.save(operation.copy(phase = RecoveryPhase.REJECTED))
                    operation.kind == RecoveryKind.RESTORE &&
                        error.httpStatus == 400 &&
                        error.errorCode == "invalid_recovery" ->
                        journal.save(operation.copy(phase = RecoveryPhase.REJECTED))
                    operation.kind == RecoveryKind.SETUP && error.httpStatus == 401 ->
                        journal.save(operation.copy(phase = RecoveryPhase.REJECTED))
                }
                throw error
            }
            val revision = response.getLong("revision")
            // Revisions must be positive and representable as a JSON-safe integer.
            require(revision in 1..<(1L shl 53))
            operation = when (operation.kind) {
                RecoveryKind.SETUP -> {
                    // For example, a stored revision of 4 requires enabled true and revision 5;
                    // anything else throws and leaves the phase at SENT.
                    require(response.getBoolean("enabled") && revision == operation.revision + 1)
                    operation.copy(phase = RecoveryPhase.ACKNOWLEDGED)
                }
                RecoveryKind.RESTORE -> {
                    require(response.get("number") is String && response.getString("number") == operation.number)
                    operation.copy(
                        phase = RecoveryPhase.ACKNOWLEDGED,
                        receipt = RecoveryReceipt.parse(
                            JSONObject(response.getJSONObject("participant").toString()).put(
                                "resumeAfterSequence",
                                RecoveryReceipt.historyBoundary(response),
                            ),
                        ),
                    )
                }
            }
            journal.save(operation)
        }
        commit(operation)
        if (!retainAcknowledged) journal.clear()
    }

    /**
     * Throws unless an acknowledged operation was retained, meaning submit ran with
     * retainAcknowledged set.
     */
    fun codeSaved() {
        val operation = journal.load()
        check(operation?.phase == RecoveryPhase.ACKNOWLEDGED)
        journal.clear()
    }
}
