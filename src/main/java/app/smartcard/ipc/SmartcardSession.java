/*
 * Defines the binder contract for a Secure Element session, with two sides. A stub on the service
 * side decodes incoming transactions and calls the abstract session methods. A proxy on the client
 * side encodes the same calls into parcels and sends them to another process. asInterface chooses
 * between them: it returns the local object when the binder lives in the caller's process, and
 * otherwise wraps the binder in a proxy. Every call uses one wire order: interface token, then
 * arguments; the reply holds an exception header, the result, and, for methods with an error
 * argument, a presence flag followed by the SmartcardError fields.
 */
package app.smartcard.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import org.simalliance.openmobileapi.service.SmartcardError;

/**
 * Through the proxy, each method is a blocking binder call, which is why all of them declare
 * RemoteException. Failures of the card operation come back by filling the caller's SmartcardError
 * rather than by a return value.
 */
public interface SmartcardSession extends IInterface {

    // Request the current ATR (Answer To Reset) from the Secure Element.
    byte[] getAtr() throws RemoteException;

    // Request the closing of the session; errors are reported through result.
    void close(SmartcardError result) throws RemoteException;

    /**
     * Reports failures through result in the same way as close. The stub always sends the error
     * back, so a caller using the proxy must pass a non-null result object.
     */
    void closeChannels(SmartcardError result) throws RemoteException;

    /**
     * Sent over the wire as an int, 1 for true and 0 for false. The proxy treats any nonzero value
     * as true.
     */
    boolean isClosed() throws RemoteException;

    // Opens a basic channel for this session
    SmartcardChannel openBasicChannel(byte[] aid, byte p2, SmartcardCallback callback, SmartcardError result
    ) throws RemoteException;

    // Opens a logical channel for this session
    SmartcardChannel openLogicalChannel(byte[] aid, byte p2, SmartcardCallback callback, SmartcardError result
    ) throws RemoteException;

    /**
     * Service-side base class: subclass it and implement the session methods. Incoming binder
     * calls reach onTransact, which unpacks the arguments, calls the matching method and writes
     * the reply.
     */
    abstract class SmartcardSessionStub extends Binder implements SmartcardSession {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so getAtr is 1, closeChannels
         * 2, close 3, isClosed 4, openLogicalChannel 5 and openBasicChannel 6. This numbering does
         * not follow the declaration order above. The peer process must use the same values, or
         * calls will reach the wrong method.
         */
        public static final int TRANSACTION_getAtr = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_closeChannels = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_isClosed = IBinder.FIRST_CALL_TRANSACTION + 3;
        public static final int TRANSACTION_openLogicalChannel = IBinder.FIRST_CALL_TRANSACTION + 4;
        public static final int TRANSACTION_openBasicChannel = IBinder.FIRST_CALL_TRANSACTION + 5;
        /**
         * The proxy writes this as the interface token, and the stub checks it with
         * enforceInterface, so both sides must hold the identical string.
         */
        private static final String DESCRIPTOR = "org.simalliance.openmobileapi.service.ISmartcardServiceSession";

        public SmartcardSessionStub() {
            // Registers this object as the local implementation under DESCRIPTOR. As a result,
            // queryLocalInterface in the same process returns it directly, and asInterface skips
            // the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Otherwise it returns the local implementation when one
         * of the right type is registered, and a new proxy around the binder in every other case.
         */
        public static SmartcardSession asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

            if (iInterface != null
                    && iInterface instanceof SmartcardSession)
                return (SmartcardSession) iInterface;

            return new SmartcardSessionProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query. This is the only case that reads no
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getAtr: {
                    // Throws SecurityException when the caller's interface token does not match
                    // DESCRIPTOR, before any argument or method is touched.
                    data.enforceInterface(DESCRIPTOR);

                    byte[] result = getAtr();

                    // The no-exception header has to come before the payload, because the proxy
                    // calls readException before it reads the result.
                    reply.writeNoException();
                    reply.writeByteArray(result);

                    return true;
                }
                case TRANSACTION_closeChannels: {
                    data.enforceInterface(DESCRIPTOR);

                    // A fresh error object is created for each call and filled by the
                    // implementation; the caller's object is never sent in the request.
                    SmartcardError error = new SmartcardError();
                    closeChannels(error);

                    reply.writeNoException();

                    // The presence flag is always 1 here, so the proxy always reads the error
                    // fields back into its own SmartcardError after the call.
                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;

                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);

                    SmartcardError error = new SmartcardError();
                    close(error);

                    reply.writeNoException();
                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_isClosed: {
                    data.enforceInterface(DESCRIPTOR);

                    boolean result = isClosed();

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);

                    return true;
                }
                case TRANSACTION_openLogicalChannel: {
                    data.enforceInterface(DESCRIPTOR);

                    // Arguments are read in exactly the order the proxy writes them: AID bytes,
                    // then the p2 byte, then the callback binder. Changing the order on one side
                    // only would misparse every field.
                    byte[] aid = data.createByteArray();
                    byte p2 = data.readByte();
                    SmartcardCallback callback = SmartcardCallback.SmartcardCallbackStub.asInterface(data.readStrongBinder());

                    SmartcardError error = new SmartcardError();
                    SmartcardChannel channel = openLogicalChannel(aid, p2,
                            callback, error);

                    reply.writeNoException();
                    // A missing channel goes out as a null binder, with the reason left in error.
                    // An opened channel crosses as a binder, so later calls on it come back to
                    // this process.
                    reply.writeStrongBinder((channel != null ? channel.asBinder() : null));

                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_openBasicChannel: {
                    data.enforceInterface(DESCRIPTOR);

                    byte[] aid = data.createByteArray();
                    byte p2 = data.readByte();
                    SmartcardCallback callback = SmartcardCallback.SmartcardCallbackStub.asInterface(data.readStrongBinder());

                    SmartcardError error = new SmartcardError();
                    SmartcardChannel channel = openBasicChannel(aid, p2,
                            callback, error);

                    reply.writeNoException();
                    reply.writeStrongBinder((channel != null ? channel.asBinder() : null));

                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling, which deals with system
            // transactions and treats anything else as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side proxy. Each method obtains a request parcel and a reply parcel, makes a
         * synchronous transaction and recycles both parcels in finally, so they return to the pool
         * even when transact or readException throws.
         */
        public static class SmartcardSessionProxy implements SmartcardSession {
            private IBinder remote;

            public SmartcardSessionProxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public SmartcardChannel openLogicalChannel(byte[] aid, byte p2,
                                                       SmartcardCallback callback, SmartcardError error
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SmartcardChannel result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(aid);
                    data.writeByte(p2);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));

                    // Flags value 0 makes this a blocking two-way call, so reply is filled by the
                    // time transact returns.
                    remote.transact(TRANSACTION_openLogicalChannel, data, reply, 0);

                    // Rethrows any exception that the stub recorded in the reply header, before
                    // any result is read.
                    reply.readException();

                    // The channel binder is read before the error flag, matching the stub's write
                    // order. error must be non-null, because it is filled whenever the flag is
                    // nonzero, and the stub always sends 1.
                    result = SmartcardChannel.SmartcardChannelStub.asInterface(reply.readStrongBinder());
                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public SmartcardChannel openBasicChannel(byte[] aid, byte p2,
                                                     SmartcardCallback callback, SmartcardError error
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SmartcardChannel result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(aid);
                    data.writeByte(p2);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));

                    remote.transact(TRANSACTION_openBasicChannel, data, reply, 0);

                    reply.readException();

                    result = SmartcardChannel.SmartcardChannelStub.asInterface(reply.readStrongBinder());
                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void close(SmartcardError error)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_close, data, reply, 0);

                    reply.readException();

                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy, so the session can be
                // passed on and wrapped again by asInterface elsewhere.
                return remote;
            }

            @Override
            public byte[] getAtr() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_getAtr, data, reply, 0);

                    reply.readException();

                    // createByteArray gives null when the stub wrote a null array, so callers must
                    // handle a null ATR.
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean isClosed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_isClosed, data, reply, 0);

                    reply.readException();

                    // Decodes the 1 or 0 that the stub writes; any nonzero value counts as true.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void closeChannels(SmartcardError error)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_closeChannels, data, reply, 0);

                    reply.readException();

                    // The error is read only after readException succeeds. If the stub threw, the
                    // caller's error object is left untouched.
                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }
}
