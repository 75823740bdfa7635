/*
 * Defines a Binder IPC contract with five calls: prepare and open return strings, send trades a
 * byte array for a byte array, and announce and close return nothing. Callers turn an IBinder into
 * an ICarrier through Stub.asInterface. It hands back the in-process object directly, or wraps a
 * remote binder in Proxy. Proxy writes each call's arguments into a Parcel, and Stub.onTransact
 * reads them back in the same order and dispatches to the implementation. The open call also
 * carries an ICarrierReceiver binder, which gives the other side a way to call back.
 */
package com.welrilio.messenger.nearby.ipc;

public interface ICarrier extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ICarrier {
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, from prepare at +0 to close at +4.
         * Proxy and onTransact must agree on every number, so renumbering on one side alone routes
         * calls to the wrong method.
         */
        static final int TRANSACTION_prepare = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_open = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_send = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_announce = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_close = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface on it finds the local
         * implementation.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }
        /**
         * Returns null for a null binder. It returns the object itself when the binder lives in
         * this process and implements ICarrier. Otherwise it returns a Proxy that marshals each
         * call over Binder.
         */
        public static ICarrier asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ICarrier) return (ICarrier) iface;
            return new Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // For any application call code, the caller's interface token must match DESCRIPTOR.
            // enforceInterface throws before any argument is read if it does not.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with
            // DESCRIPTOR and no method is called.
            if (code == INTERFACE_TRANSACTION) { reply.writeString(DESCRIPTOR); return true; }
            switch (code) {
                case TRANSACTION_prepare: {
                    String value = prepare();
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                }
                case TRANSACTION_open: {
                    // Arguments are read in exactly the order Proxy.open writes them: peer,
                    // service, create flag, receiver binder.
                    String peer = data.readString();
                    String service = data.readString();
                    // The boolean travels as an int. Proxy writes 1 for true and 0 for false, and
                    // any non-zero value reads back as true.
                    boolean create = data.readInt() != 0;
                    // The receiver arrives as a raw binder and is wrapped the way asInterface
                    // does. A null binder gives a null receiver, and an in-process one is used
                    // directly.
                    ICarrierReceiver receiver = ICarrierReceiver.Stub.asInterface(data.readStrongBinder());
                    String value = open(peer, service, create, receiver);
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                }
                case TRANSACTION_send: {
                    String peer = data.readString();
                    // createByteArray returns null when the sender wrote a null array, so send can
                    // be handed a null payload.
                    byte[] value = data.createByteArray();
                    // The trailing int written after the payload is passed to send unchanged as
                    // its third argument.
                    int timeout = data.readInt();
                    byte[] result = send(peer, value, timeout);
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_announce:
                    announce();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        private static class Proxy implements ICarrier {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            @Override public String prepare() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                // Both parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_prepare, data, reply, 0);
                    // readException rethrows an exception the service reported through the reply;
                    // only when there was none is the string read.
                    reply.readException();
                    return reply.readString();
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public String open(String peer, String service, boolean create, ICarrierReceiver receiver) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peer);
                    data.writeString(service);
                    data.writeInt(create ? 1 : 0);
                    // Sends the receiver's binder so the service side can call back into it; a
                    // null receiver is written as a null binder.
                    data.writeStrongInterface(receiver);
                    mRemote.transact(Stub.TRANSACTION_open, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public byte[] send(String peer, byte[] payload, int timeout) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peer);
                    data.writeByteArray(payload);
                    // Written last, after the payload, to match the read order in onTransact.
                    data.writeInt(timeout);
                    mRemote.transact(Stub.TRANSACTION_send, data, reply, 0);
                    reply.readException();
                    // A null array written by the service comes back here as null.
                    return reply.createByteArray();
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public void announce() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_announce, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public void close() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }

    /**
     * Stub registers and checks this token, and Proxy sends it on every call, so both processes
     * must use the identical string.
     */
    public static final String DESCRIPTOR = "com.welrilio.messenger.nearby.ipc.ICarrier";

    public String prepare() throws android.os.RemoteException;
    public String open(String peer, String service, boolean create, ICarrierReceiver receiver) throws android.os.RemoteException;
    public byte[] send(String peer, byte[] payload, int maximumBytes) throws android.os.RemoteException;
    public void announce() throws android.os.RemoteException;
    public void close() throws android.os.RemoteException;

    /**
     * Inert implementation: the String and byte[] calls return null, announce and close do
     * nothing, and asBinder returns null, so no Binder object backs it.
     */
    public static class Default implements ICarrier {
        @Override public String prepare() throws android.os.RemoteException {
            return null;
        }
        @Override public String open(String peer, String service, boolean create, ICarrierReceiver receiver) throws android.os.RemoteException {
            return null;
        }
        @Override public byte[] send(String peer, byte[] payload, int maximumBytes) throws android.os.RemoteException {
            return null;
        }
        @Override public void announce() throws android.os.RemoteException {
        }
        @Override public void close() throws android.os.RemoteException {
        }
        @Override public android.os.IBinder asBinder() {
            return null;
        }
    }
}
