/*
 * Defines a Binder IPC contract with one call, postMessage, which carries an int command and a
 * string. Stub is the receiving side: it unpacks incoming transactions and passes them to the
 * postMessage implementation. Proxy is the calling side: it packs the arguments into a Parcel and
 * sends them to the remote Binder. The call is synchronous, and any exception the receiver writes
 * into the reply is raised again in the caller.
 */
package com.xm.texasholdem.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExceptionReportApi extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IExceptionReportApi {
        /**
         * Both sides must use the same token: Proxy writes it into every request and Stub checks
         * it with enforceInterface.
         */
        private static final String DESCRIPTOR = "com.xm.texasholdem.aidl.IExceptionReportApi";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process get the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IExceptionReportApi interface,
         * generating a proxy if needed.
         */
        public static IExceptionReportApi asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the Binder lives in this process, so calls skip
            // marshalling; otherwise a Proxy wraps the remote Binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IExceptionReportApi))) {
                return ((IExceptionReportApi) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;

                }
                case TRANSACTION_postMessage: {
                    // A request whose interface token differs from DESCRIPTOR is rejected here
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the same order Proxy writes them, int then string;
                    // changing one side alone corrupts the call.
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();

                    this.postMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the two handled above fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IExceptionReportApi {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void postMessage(int cmd, String info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmd);
                    _data.writeString(info);
                    // Flags 0 make this a two-way call, so the caller blocks until the receiver
                    // has written its reply.
                    mRemote.transact(Stub.TRANSACTION_postMessage, _data, _reply, 0);
                    // Raises again any exception that the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each method's code is an offset from FIRST_CALL_TRANSACTION; postMessage is the first
         * and only one.
         */
        static final int TRANSACTION_postMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);

    }

    public void postMessage(int cmd, String info) throws RemoteException;
}
