package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.keepFreshMessageOnPhone
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.nearby.NearbyChanges
import java.util.UUID
import org.json.JSONObject

class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String
) {

    fun status(id: String): DirectEncryptionStatus {
        // The chat with only your own devices is reported as encrypted and ready before the local
        // context is read, so a broken context never changes its status.
        if (selfPin(id) != null) {
            return DirectEncryptionStatus(
                uiText(R.string.my_stash_protection, "Только твои устройства · сквозное шифрование"),
                null,
                true,
                false,
                false,
                null,
                false,
                false
            )
        }
        // If reading the local context throws, the status is "data corrupted" with the
        // repeat-setup flag (seventh argument) set.
        val current = try {
            local(id)
        } catch (error: Exception) {
            diagnose(error)
            return DirectEncryptionStatus(
                uiText(R.string.copy_810ee3a33833, "Данные защиты повреждены. Повтори настройку"),
                null,
                false,
                false,
                false,
                null,
                true,
                false
            )
        }
        val storedError = socialValue(database, "e2ee-error:$id")
            ?.takeIf { it.isNotEmpty() }
        val recoveryNeeded = socialValue(database, "e2ee-recovery-needed:$id") == "1"
        // A stored error together with the recovery flag takes priority over the restart check.
        // Repeat setup is offered for every error except the queued-too-long message.
        if (storedError != null && recoveryNeeded) {
            return DirectEncryptionStatus(
                EncryptionErrorText.display(storedError),
                null,
                false,
                false,
                false,
                null,
                !storedError.startsWith("В очереди слишком длинное сообщение"),
                true
            )
        }
        // The restart check runs only when a context exists. If it throws, a stored error keeps
        // its text and is marked recoveryPending; otherwise the user is told the earlier keys are
        // unavailable.
        if (current != null) {
            try {
                val restartCode = restartToken(id, current)
                if (restartCode != null) return DirectEncryptionStatus(
                    uiText(R.string.copy_cd6207de8989, "Контакт добавлен заново. Нужно снова проверить собеседника"),
                    null,
                    false,
                    false,
                    false,
                    restartCode,
                    false,
                    false
                )
            } catch (error: Exception) {
                diagnose(error)
                return if (storedError != null) DirectEncryptionStatus(
                    EncryptionErrorText.display(storedError),
                    null,
                    false,
                    false,
                    false,
                    null,
                    !storedError.startsWith("В очереди слишком длинное сообщение"),
                    recoveryNeeded,
                    recoveryPending = true
                ) else DirectEncryptionStatus(
                    uiText(R.string.copy_3e0aaff8ecea, "Прежние ключи недоступны. Повтори настройку"),
                    null,
                    false,
                    false,
                    false,
                    null,
                    true,
                    false
                )
            }
        }
        // Of the stored errors, only "waiting for contact to set up protection" sets
        // waitingForContact. Every other one is marked recoveryPending.
        if (storedError != null) {
            return DirectEncryptionStatus(
                EncryptionErrorText.display(storedError),
                null,
                false,
                false,
                false,
                null,
                !storedError.startsWith("В очереди слишком длинное сообщение"),
                false,
                waitingForContact = storedError == "Ожидаем связь для настройки защиты",
                recoveryPending = storedError != "Ожидаем связь для настройки защиты"
            )
        }
        // When there is no context yet, "e2ee-supported" is a single flag that is not keyed by
        // conversation id.
        if (current == null) {
            return if (required(id)) {
                DirectEncryptionStatus(
                    uiText(R.string.copy_ca73e53b7e81, "Настраиваем защиту…"),
                    null,
                    false,
                    false,
                    false,
                    null,
                    false,
                    false
                )
            } else {
                DirectEncryptionStatus(
                    uiText(R.string.copy_62358cf2a850, "Личный чат ещё без сквозного шифрования"),
                    null,
                    false,
                    socialValue(database, "e2ee-supported") == "1",
                    false,
                    null,
                    false,
                    false
                )
            }
        }
        return try {
            // Only validates the stored context; the stored object itself is used below.
            checked(id, current)
            // Until both public keys are recorded, the peer is treated as not connected and the
            // crypto store is not opened.
            if (ownKey(current) == null || peerKey(current) == null) {
                DirectEncryptionStatus(
                    uiText(R.string.copy_0d8f77dd9bec, "Ждём подключения собеседника"),
                    null,
                    false,
                    false,
                    false,
                    null,
                    false,
                    false
                )
            } else store(current).use { crypto ->
                val trusted = crypto.trusted(agreement(current))
                // Ready needs both the store's trust and the context's stored "ready" flag. The
                // code is shown as soon as both keys exist, even before the chat is ready.
                val ready = trusted && current.getBoolean("ready")
                val verified = crypto.verifiedByHuman(agreement(current))
                // The order matters. A chat that is ready but unverified still reports encryption
                // as on, and a trusted but not ready chat waits for the peer.
                val text = when {
                    ready && verified -> uiText(R.string.copy_3af917e57aac, "Сквозное шифрование · код сверен")
                    ready -> uiText(R.string.copy_ccc0fbf0c1c8, "Сквозное шифрование включено · код не сверен")
                    trusted -> uiText(R.string.copy_0d8f77dd9bec, "Ждём подключения собеседника")
                    else -> uiText(R.string.copy_20c9d5f89c65, "Сравните код защиты")
                }
                DirectEncryptionStatus(
                    text,
                    code(current),
                    ready,
                    false,
                    !verified,
                    null,
                    false,
                    false,
                    waitingForContact = !ready
                )
            }
        } catch (error: Exception) {
            diagnose(error)
            DirectEncryptionStatus(
                uiText(R.string.copy_59bb05541604, "Защита не настроилась. Повтори настройку"),
                null,
                false,
                false,
                false,
                null,
                true,
                false
            )
        }
    }

    fun verify(id: String, displayedCode: String) {
        val current = requireNotNull(local(id))
        val active = checked(id, current)
        // A mismatch throws before anything is trusted, and the code is computed from the checked
        // context.
        check(displayedCode == code(active)) { "Check failed." }
        store(active).use { crypto ->
            crypto.trust(agreement(active))
            crypto.verifyByHuman(agreement(active))
        }
        // A fresh UUID is written so the value changes on every verification, even when the same
        // contact is verified again.
        forSocialIdentity(database, owner) {
            putSocialValue(database, "nearby-verification-change", UUID.randomUUID().toString())
        }
        NearbyChanges.queued()
        refresh(id)
    }

    /**
     * Any stored error blocks sending. Missing setup and an unready peer are retryable with
     * waitForEncryption; an untrusted agreement is not.
     */
    private fun ready(id: String): JSONObject {
        val blockingError = socialValue(database, "e2ee-error:$id")?.takeIf { it.isNotEmpty() }
        if (blockingError != null) throw blocked(
            uiText(R.string.copy_c99cd935da0d, "Защита приостановлена до успешной проверки")
        )
        val current = local(id) ?: throw TransportException(
            uiText(R.string.copy_d32d4f4b88e0, "Настройка защиты ещё не завершена"),
            retryable = true,
            code = "encryption_setup_pending",
            waitForEncryption = true
        )
        val c = checked(id, current)
        if (!c.getBoolean("ready")) throw TransportException(
            uiText(R.string.copy_0d8f77dd9bec, "Ждём подключения собеседника"),
            retryable = true,
            code = "encryption_peer_pending",
            waitForEncryption = true
        )
        store(c).use { crypto ->
            if (!crypto.trusted(agreement(c))) {
                throw blocked(uiText(R.string.copy_88f1fd312e96, "Сначала сравните код защиты с собеседником"))
            }
        }
        return c
    }

    internal fun keepFreshMessageOnPhone(message: Message): Boolean = forSocialIdentity(database, owner) {
        val conversation = socialConversation(database, message.conversationId)
        // These conversations skip the encryption path entirely and return false.
        if (
            conversation == null ||
            conversation.isSelf ||
            conversation.isGroup ||
            !conversation.canSend ||
            conversation.hidden ||
            !required(message.conversationId)
        ) {
            false
        } else {
            keepFreshMessageOnPhone(database, owner, message, server) {
                val current = ready(message.conversationId)
                // A message created for a different contact revision fails this check.
                check(message.sendRevision == current.getLong("contactRevision"))
            }
        }
    }

    private fun browserContext(id: String, accountServer: String): JSONObject {
        BrowserDeviceRoster.server(accountServer)
        // The account server must resolve to the same encryption server identity this instance was
        // built with.
        check(encryptionServerIdentity(accountServer, "com.welrilio.messenger.acceptance") == server) {
            "account_server_mismatch"
        }
        return ready(id)
    }

    internal fun browserAccountBridge(
        id: String,
        accountServer: String,
        controller: BrowserLinkController
    ): BrowserAccountBridge.Signed = forSocialIdentity(database, owner) {
        val c = browserContext(id, accountServer)
        // No bridge is signed while a roster update is still pending.
        check(controller.pending() == null) { "account_roster_update_pending" }
        val roster = checkNotNull(controller.current())
        check(roster.body.server == accountServer && roster.body.accountId == owner) {
            "account_roster_mismatch"
        }
        val bridge = BrowserAccountBridge(
            accountServer,
            id,
            c.getString("contextId"),
            c.getLong("contactRevision"),
            owner,
            BrowserDeviceRoster.b64(un64(checkNotNull(ownKey(c)))),
            roster.body.rootKey,
            roster.body.generation,
            roster.body.digest
        )
        store(c).use { crypto ->
            check(b64(crypto.publicKey()) == ownKey(c)) { "conversation_identity_changed" }
            BrowserAccountBridge.Signed(
                bridge,
                BrowserDeviceRoster.b64(crypto.signAccountRootBridge(bridge.binding()))
            )
        }
    }

    private fun browserContactPin(
        id: String,
        accountServer: String,
        c: JSONObject
    ): BrowserContactTrust.Pin = BrowserContactTrust.Pin(
        accountServer,
        id,
        c.getString("contextId"),
        c.getLong("contactRevision"),
        peer(c),
        BrowserDeviceRoster.b64(un64(checkNotNull(peerKey(c))))
    )

    internal fun <T> withBrowserHistoryPin(
        request: BrowserHistoryArchive.Request,
        action: (BrowserContactTrust.Pin) -> T
    ): T = forSocialIdentity(database, owner) {
        // The owner is checked before the context. The action therefore receives a pin only for a
        // ready, trusted conversation.
        check(request.ownerId == owner) { "account_roster_mismatch" }
        val c = browserContext(request.pin.conversationId, request.server)
        action(browserContactPin(request.pin.conversationId, request.server, c))
    }
}
