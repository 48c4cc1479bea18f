package app.smartcard.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder contract for a channel that a session hands out. The session passes it on as a strong
 * binder; the caller turns that binder back into a channel through the stub's asInterface.
 */
public interface SmartcardChannel extends IInterface {

    abstract class SmartcardChannelStub extends Binder implements SmartcardChannel {
        /**
         * This must match the string that queryLocalInterface looks up, or a channel in the same
         * process comes back as a proxy.
         */
        private static final String DESCRIPTOR = "org.simalliance.openmobileapi.service.ISmartcardServiceChannel";

        public SmartcardChannelStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder in the same process, and a
         * new proxy otherwise.
         */
        public static SmartcardChannel asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

            // The instanceof check keeps an object attached under this descriptor with another
            // type from being cast.
            if (iInterface != null
                    && iInterface instanceof SmartcardChannel)
                return (SmartcardChannel) iInterface;

            // Each call wraps the binder in a fresh proxy, so two proxies for the same channel are
            // not the same object.
            return new SmartcardChannelProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Client side of the channel, holding the remote binder.
        public static class SmartcardChannelProxy implements SmartcardChannel {
            private IBinder remote;

            public SmartcardChannelProxy(IBinder remote) {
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
