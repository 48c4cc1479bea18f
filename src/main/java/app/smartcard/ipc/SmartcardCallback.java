package app.smartcard.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder contract for the callback that a client passes when it opens a channel. The session
 * receives it as a strong binder and turns it back into a callback through the stub's asInterface.
 */
public interface SmartcardCallback extends IInterface {

    abstract class SmartcardCallbackStub extends Binder implements SmartcardCallback {
        /**
         * attachInterface and queryLocalInterface must use this same string, so a binder made by
         * this stub is found again as the local object.
         */
        private static final String DESCRIPTOR = "org.simalliance.openmobileapi.service.ISmartcardServiceCallback";

        public SmartcardCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder in the same process, and a
         * new proxy otherwise.
         */
        public static SmartcardCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;

            // This gives the attached interface only for a binder that lives in this process and
            // was attached under DESCRIPTOR; otherwise it gives null.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

            if (iInterface != null
                    && iInterface instanceof SmartcardCallback)
                return (SmartcardCallback) iInterface;

            // A new proxy is made on every call, so compare the results of asBinder(), not the
            // proxies themselves.
            return new SmartcardCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }

        // Client side of the callback, holding the remote binder.
        public static class SmartcardCallbackProxy implements SmartcardCallback {
            private IBinder remote;

            public SmartcardCallbackProxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
