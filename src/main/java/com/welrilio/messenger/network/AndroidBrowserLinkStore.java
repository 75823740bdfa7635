/*
 * Backs a BrowserLinkController with an AccountDeviceStore, opened under one of two keys. One key
 * is server|accountId; the other is a recovered scope that also carries a 64-char hex context
 * domain. The constructor chooses the key, then prepares the store in one of three ways: plain
 * initialize, unpublished-recovery initialize, or only a snapshot of existing state. It then
 * builds the controller with this object as its Store. The Store methods and the signing and
 * verification helpers all delegate to that one store, which this object owns and closes in close.
 */
package com.welrilio.messenger.network;

import android.content.Context;

import com.welrilio.messenger.mlslab.AccountDeviceStore;
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages;

public final class AndroidBrowserLinkStore
        implements BrowserLinkController.Store, AutoCloseable {

    /**
     * Opened in the constructor and closed either when construction fails or in close;
     * freshCoordinatorStore hands out this same instance.
     */
    private final AccountDeviceStore store;
    private final BrowserLinkController controller;

    /**
     * Ordinary path: not a birth transaction and not retained, so the store is set up with
     * initialize.
     */
    public AndroidBrowserLinkStore(
            Context context,
            String server,
            String accountId,
            String recoveryMode,
            String contextDomain
    ) {
        this(
                context,
                server,
                accountId,
                recoveryMode,
                contextDomain,
                false
        );
    }

    /**
     * Builds the storage key for recovered state. For example, server "s", account "a" and domain
     * d give "s|a|recovered-v1|d". A null, uppercase or wrong-length domain throws
     * invalid_credential_binding. Every factory and constructor here calls this before its first
     * AccountDeviceStore call.
     */
    private static String recoveredScope(
            String server,
            String accountId,
            String contextDomain
    ) {
        if (contextDomain == null ||
                !contextDomain.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    "invalid_credential_binding"
            );
        }
        return server + "|" + accountId + "|recovered-v1|" +
                contextDomain;
    }

    /**
     * Runs the recovery birth step only when state already exists under either key; with neither,
     * it returns without creating anything. The instance exists only for its constructor's effect,
     * initializeUnpublishedRecovery under the recovered key, and is closed at once.
     */
    public static void prepareRecovered(
            Context context,
            String server,
            String accountId,
            String recoveryMode,
            String contextDomain
    ) {
        String recoveredKey = recoveredScope(
                server,
                accountId,
                contextDomain
        );
        String originalKey = server + "|" + accountId;
        if (!AccountDeviceStore.hasState(context, originalKey) &&
                !AccountDeviceStore.hasState(context, recoveredKey)) {
            return;
        }
        new AndroidBrowserLinkStore(
                context,
                server,
                accountId,
                recoveryMode,
                contextDomain,
                true
        ).close();
    }

    /**
     * Opens existing state without initializing it. It requires state under the original or the
     * recovered key and throws fresh_account_missing otherwise. It then constructs with retained
     * set, so the constructor only takes a snapshot.
     */
    public static AndroidBrowserLinkStore openRetained(
            Context context,
            String server,
            String accountId,
            String recoveryMode,
            String contextDomain
    ) {
        BrowserDeviceRoster.server(server);
        BrowserDeviceRoster.uuid(accountId);
        BrowserDeviceRoster.server(recoveryMode);
        String recoveredKey = recoveredScope(
                server,
                accountId,
                contextDomain
        );
        String originalKey = server + "|" + accountId;
        if (!AccountDeviceStore.hasState(context, originalKey) &&
                !AccountDeviceStore.hasState(context, recoveredKey)) {
            throw new IllegalStateException("fresh_account_missing");
        }
        return new AndroidBrowserLinkStore(
                context,
                server,
                accountId,
                recoveryMode,
                contextDomain,
                false,
                true
        );
    }

    private AndroidBrowserLinkStore(
            Context context,
            String server,
            String accountId,
            String recoveryMode,
            String contextDomain,
            boolean birthTransaction
    ) {
        this(
                context,
                server,
                accountId,
                recoveryMode,
                contextDomain,
                birthTransaction,
                false
        );
    }

    private AndroidBrowserLinkStore(
            Context context,
            String server,
            String accountId,
            String recoveryMode,
            String contextDomain,
            boolean birthTransaction,
            boolean retained
    ) {
        BrowserDeviceRoster.server(server);
        BrowserDeviceRoster.uuid(accountId);
        String recoveredKey = recoveredScope(
                server,
                accountId,
                contextDomain
        );
        String originalKey = server + "|" + accountId;
        // A birth transaction always uses the recovered key. Otherwise the recovered key is used
        // whenever it already holds state, and the original key only when it does not. For
        // example, an account with state only under server|accountId opens that key, but after
        // recovery has written the recovered scope, later opens use it.
        String key = !birthTransaction &&
                        !AccountDeviceStore.hasState(
                                context,
                                recoveredKey
                        )
                ? originalKey
                : recoveredKey;
        store = new AccountDeviceStore(context, key);
        // Everything after the store is opened runs inside this try. A RuntimeException from
        // initialization or from building the controller closes the store before it is rethrown;
        // without this the open store would be left with nothing to close it.
        try {
            // Given a root key and a primary key, the builder produces the controller's initial
            // document for this account. The store receives the builder rather than a finished
            // document.
            java.util.function.BiFunction<
                    byte[],
                    byte[],
                    byte[]> builder = (rootKey, primaryKey) ->
                    BrowserLinkController.initialDocument(
                            server,
                            accountId,
                            recoveryMode,
                            contextDomain,
                            rootKey,
                            primaryKey
                    );
            // retained is checked before birthTransaction. Its only caller passes birthTransaction
            // false, and in that case the store is read but not initialized.
            if (retained) {
                store.snapshot();
            } else if (birthTransaction) {
                // Birth path. Both initializers receive the account id as its UTF-8 bytes along
                // with the same builder.
                store.initializeUnpublishedRecovery(
                        accountId.getBytes(
                                java.nio.charset.StandardCharsets.UTF_8
                        ),
                        builder
                );
            } else {
                store.initialize(
                        accountId.getBytes(
                                java.nio.charset.StandardCharsets.UTF_8
                        ),
                        builder
                );
            }
            // The controller receives this object as its Store. store is already assigned at this
            // point, but the controller field stays null until this call returns.
            controller = new BrowserLinkController(
                    this,
                    server,
                    accountId,
                    recoveryMode,
                    contextDomain
            );
        } catch (RuntimeException error) {
            store.close();
            throw error;
        }
    }

    public BrowserLinkController controller() { return controller; }

    /**
     * Each of these accessors asks the store for a new snapshot and returns one field of it.
     */
    @Override public byte[] read() { return store.snapshot().document; }
    @Override public byte[] rootKey() { return store.snapshot().rootKey; }
    @Override public byte[] primaryKey() { return store.snapshot().primaryKey; }
    @Override public boolean compareAndSet(byte[] expected, byte[] next) {
        return store.compareAndSet(expected, next);
    }
    @Override public byte[] sign(byte[] data) { return store.signRoster(data); }

    @Override
    public byte[] signContactGrant(byte[] contextDomain) {
        return store.signContactGrant(contextDomain);
    }

    @Override
    public byte[] signGroupGrant(byte[] contextDomain) {
        return store.signGroupGrant(contextDomain);
    }

    @Override public void verify(byte[] data, byte[] signature) {
        store.verifyRoster(data, signature);
    }

    public void verifyPinnedRoster(
            byte[] data,
            byte[] payload,
            byte[] binder
    ) {
        store.verifyPinnedRoster(data, payload, binder);
    }

    public PrimaryDeviceMessages messages(
            byte[] stateKey,
            Runnable onStateChanged
    ) {
        return store.messages(stateKey, onStateChanged);
    }

    public byte[] signEpochCapability(
            byte[] stateKey,
            byte[] messageId,
            byte[] helperId,
            byte[] capability
    ) {
        return store.signEpochCapability(
                stateKey,
                messageId,
                helperId,
                capability
        );
    }

    public void verifyEpochCapability(
            byte[] messageId,
            byte[] stateDigest,
            byte[] capability,
            byte[] binder
    ) {
        store.verifyEpochCapability(
                messageId,
                stateDigest,
                capability,
                binder
        );
    }

    public void verifyFreshReadiness(
            byte[] directionDigest,
            byte[] messageDigest,
            byte[] stateDigest,
            byte[] capability,
            byte[] binder
    ) {
        store.verifyFreshReadiness(
                directionDigest,
                messageDigest,
                stateDigest,
                capability,
                binder
        );
    }

    /**
     * Returns the same AccountDeviceStore that close shuts, so it is usable only until this object
     * is closed.
     */
    public AccountDeviceStore freshCoordinatorStore() {
        return store;
    }

    @Override public void close() { store.close(); }
}
