/*
 * Defines the single-call Binder callback that ICarrier.open carries: receive takes a packet and
 * returns a byte array. The implementing side extends Stub, whose onTransact decodes the packet
 * and writes back the implementation's result. The calling side gets a Proxy from asInterface,
 * which writes the packet and reads the reply. When the binder is in the same process, asInterface
 * returns the object itself.
 */
package com.welrilio.messenger.nearby.ipc;

public interface ICarrierReceiver extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ICarrierReceiver {
        static final int TRANSACTION_receive = (android.os.IBinder.FIRST_CALL_TRANSACTION);

        public Stub() { this.attachInterface(this, DESCRIPTOR); }
        public static ICarrierReceiver asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ICarrierReceiver) return (ICarrierReceiver) iface;
            return new Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // The token check and descriptor query work as in ICarrier, but against this
            // interface's own DESCRIPTOR, so a call carrying ICarrier's token is refused here.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            if (code == INTERFACE_TRANSACTION) { reply.writeString(DESCRIPTOR); return true; }
            if (code == TRANSACTION_receive) {
                // A null packet from the caller arrives as null, and a null result is written back
                // as a null array.
                byte[] result = receive(data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements ICarrierReceiver {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            @Override public byte[] receive(byte[] payload) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(payload);
                    // Flags 0 make this a synchronous call: the caller blocks until receive
                    // returns on the other side, then any reported exception is rethrown.
                    mRemote.transact(Stub.TRANSACTION_receive, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }

    public static final String DESCRIPTOR = "com.welrilio.messenger.nearby.ipc.ICarrierReceiver";

    public byte[] receive(byte[] packet) throws android.os.RemoteException;

    /**
     * Inert implementation that returns null for every packet and has no binder.
     */
    public static class Default implements ICarrierReceiver {
        @Override public byte[] receive(byte[] packet) throws android.os.RemoteException {
            return null;
        }
        @Override public android.os.IBinder asBinder() {
            return null;
        }
    }
}
