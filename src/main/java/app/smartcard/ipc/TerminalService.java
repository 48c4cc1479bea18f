/*
 * Defines the binder contract for a terminal that serves one Secure Element reader. A stub decodes
 * transactions on the service side, and a proxy encodes them on the client side.
 * openLogicalChannel returns a parcelable response, closeChannel and transmitOnChannel address a
 * channel by int number, and transmit sends a command without one. Stub and proxy share the
 * transaction codes, the interface token and the exact field order of every request and reply, so
 * a change on one side must be mirrored on the other. Methods with an error argument append a
 * flagged SmartcardError after their result.
 */
package app.smartcard.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import org.simalliance.openmobileapi.service.OpenLogicalChannelResponse;
import org.simalliance.openmobileapi.service.SmartcardError;

/**
 * Through the proxy, every method is a blocking binder call, which is why each declares
 * RemoteException. Methods that take a SmartcardError report card-level failures by filling it
 * rather than by throwing.
 */
public interface TerminalService extends IInterface {

    // Returns the name of the Secure Element.
    String getReaderName() throws RemoteException;

    // Request the current ATR (Answer To Reset) from the Secure Element.
    byte[] getAtr() throws RemoteException;

    // Closes the given channel; errors are reported through result.
    void closeChannel(int channel, SmartcardError result) throws RemoteException;

    /**
     * Sent over the wire as an int, 1 or 0. The proxy reads any nonzero value as true.
     */
    boolean isCardPresent() throws RemoteException;

    // Opens a logical channel to the applet with the given AID
    OpenLogicalChannelResponse openLogicalChannel(byte[] aid, byte flags, SmartcardError result) throws RemoteException;

    // Transmits a command to the Secure Element
    byte[] transmit(byte[] command, SmartcardError result) throws RemoteException;

    /**
     * Sends a command on an already opened channel. whitelistedAid is passed through unchanged as
     * a string; any check on it is left to the implementation.
     */
    byte[] transmitOnChannel(int channel, String whitelistedAid, byte[] command, SmartcardError error) throws RemoteException;

    /**
     * Service-side base class: subclass it and implement the terminal methods. onTransact unpacks
     * the arguments for each code, calls the method and writes the reply in the order the proxy
     * reads it.
     */
    abstract class TerminalServiceStub extends Binder implements TerminalService {

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1: openLogicalChannel 1,
         * closeChannel 2, transmit 3, getAtr 4, isCardPresent 5, transmitOnChannel 6 and
         * getReaderName 7. Both processes must use these exact values.
         */
        public static final int TRANSACTION_openLogicalChannel = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_closeChannel = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_getAtr = IBinder.FIRST_CALL_TRANSACTION + 3;
        public static final int TRANSACTION_isCardPresent = IBinder.FIRST_CALL_TRANSACTION + 4;
        public static final int TRANSACTION_transmitOnChannel = IBinder.FIRST_CALL_TRANSACTION + 5;
        public static final int TRANSACTION_getReaderName = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * The proxy writes this as the interface token, and the stub checks it with
         * enforceInterface, so both sides must hold the identical string.
         */
        private static final String DESCRIPTOR = "org.simalliance.openmobileapi.service.ITerminalService";

        public TerminalServiceStub() {
            // Registers this object under DESCRIPTOR, so that asInterface in the same process
            // returns it directly instead of building a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Otherwise it returns the registered local implementation
         * when present, and a proxy around the binder in every other case.
         */
        public static TerminalService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof TerminalService) {
                return (TerminalService) iInterface;
            }
            return new TerminalServiceProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getReaderName: {
                    // Throws SecurityException when the request's interface token does not match
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);

                    String result = getReaderName();

                    reply.writeNoException();
                    // writeString accepts null, and the proxy's readString then returns null, so
                    // an absent reader name crosses intact.
                    reply.writeString(result);

                    return true;
                }
                case TRANSACTION_openLogicalChannel: {
                    data.enforceInterface(DESCRIPTOR);

                    byte[] aid = data.createByteArray();
                    // The flags byte is passed to the implementation unchanged. The proxy sends it
                    // in the same place as its flags argument.
                    byte channelFlags = data.readByte();

                    SmartcardError error = new SmartcardError();
                    OpenLogicalChannelResponse response = openLogicalChannel(aid, channelFlags, error);

                    reply.writeNoException();
                    // A null response is encoded as flag 0 with no body, so the proxy knows to
                    // skip the creator and return null. A non-null response is flag 1 followed by
                    // its own fields.
                    if (response != null) {
                        reply.writeInt(1);
                        response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // The error always follows the response section, so the proxy reads two flags
                    // in sequence. Swapping these writes would make the proxy parse error fields
                    // as response fields.
                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;

                }
                case TRANSACTION_closeChannel: {
                    data.enforceInterface(DESCRIPTOR);

                    // The channel number is the only argument and is read as a plain int. Its
                    // range is left to closeChannel.
                    int channel = data.readInt();

                    // A fresh error object is created for each call and sent back whatever
                    // closeChannel does with it.
                    SmartcardError error = new SmartcardError();
                    closeChannel(channel, error);

                    reply.writeNoException();
                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_transmit: {
                    data.enforceInterface(DESCRIPTOR);

                    // createByteArray returns null when the proxy sent a null command, and
                    // transmit receives that null as is.
                    byte[] command = data.createByteArray();

                    SmartcardError error = new SmartcardError();
                    byte[] result = transmit(command, error);

                    reply.writeNoException();
                    // The response bytes precede the error section, which mirrors the proxy's read
                    // order.
                    reply.writeByteArray(result);
                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
                case TRANSACTION_getAtr: {
                    data.enforceInterface(DESCRIPTOR);

                    byte[] result = getAtr();

                    reply.writeNoException();
                    reply.writeByteArray(result);

                    return true;

                }
                // The result is a boolean packed as an int, with no error argument, so nothing
                // follows it in the reply.
                case TRANSACTION_isCardPresent: {
                    data.enforceInterface(DESCRIPTOR);

                    boolean result = isCardPresent();

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);

                    return true;
                }
                case TRANSACTION_transmitOnChannel: {
                    data.enforceInterface(DESCRIPTOR);

                    // Reads the channel int, then the AID string, then the command bytes. This is
                    // exactly the order the proxy writes them.
                    int channel = data.readInt();
                    String whitelistedAid = data.readString();
                    byte[] command = data.createByteArray();

                    SmartcardError error = new SmartcardError();
                    byte[] result = transmitOnChannel(channel, whitelistedAid, command, error);

                    reply.writeNoException();
                    // The result bytes go first and the flagged error follows, the same layout as
                    // transmit.
                    reply.writeByteArray(result);
                    reply.writeInt(1);
                    error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which covers system transactions and
            // treats anything else as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side proxy. Each method obtains two parcels, makes a synchronous transaction and
         * recycles both in finally, so they are returned to the pool even when transact or
         * readException throws.
         */
        public static class TerminalServiceProxy implements TerminalService {
            private IBinder remote;

            public TerminalServiceProxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public OpenLogicalChannelResponse openLogicalChannel(byte[] aid,
                                                                 byte flags, SmartcardError error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                OpenLogicalChannelResponse response;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(aid);
                    data.writeByte(flags);

                    // Flags value 0 makes this a blocking two-way call, so reply is filled once
                    // transact returns.
                    remote.transact(TRANSACTION_openLogicalChannel, data, reply, 0);

                    // Rethrows any exception that the stub wrote into the reply header, before any
                    // result field is read.
                    reply.readException();

                    // The first flag tells whether a response body follows. For example, when the
                    // stub wrote 0, response stays null and the next int read is the error flag.
                    if (reply.readInt() != 0) {
                        response = OpenLogicalChannelResponse.CREATOR.createFromParcel(reply);
                    } else {
                        response = null;
                    }
                    // The second flag guards the error fields. The stub always writes 1, so error
                    // must be non-null or this line fails.
                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return response;
            }

            @Override
            public void closeChannel(int channel, SmartcardError error)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The channel number is the only argument after the token, matching the stub's
                    // single readInt.
                    data.writeInt(channel);

                    remote.transact(TRANSACTION_closeChannel, data, reply, 0);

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
                // Returns the wrapped remote binder, not this proxy, so the terminal can be passed
                // on and wrapped again by asInterface.
                return this.remote;
            }

            @Override
            public byte[] transmit(byte[] command, SmartcardError error)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] response;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(command);

                    remote.transact(TRANSACTION_transmit, data, reply, 0);

                    reply.readException();

                    // Response bytes are read before the error flag, mirroring the stub, and are
                    // null when the stub wrote a null array.
                    response = reply.createByteArray();

                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return response;
            }

            @Override
            public String getReaderName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_getReaderName, data, reply, 0);

                    reply.readException();

                    // Returns null when the stub wrote a null string.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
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

                    // createByteArray gives null for a null array written by the stub, so callers
                    // must handle a null ATR.
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean isCardPresent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_isCardPresent, data, reply, 0);

                    reply.readException();

                    // Decodes the 1 or 0 from the stub; any nonzero value counts as true.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public byte[] transmitOnChannel(int channel, String whitelistedAid, byte[] command, SmartcardError error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] response;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    // Written between the channel number and the command to match the stub's read
                    // order. A null string crosses as null.
                    data.writeString(whitelistedAid);
                    data.writeByteArray(command);

                    remote.transact(TRANSACTION_transmitOnChannel, data, reply, 0);

                    reply.readException();

                    // Read before the error flag, as the stub writes the result first. It is null
                    // if the stub returned a null array.
                    response = reply.createByteArray();

                    if (reply.readInt() != 0) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return response;

            }
        }
    }
}
