package com.calrirel.camon.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the screens hand to the streaming service to hear its adapters' log lines.
 * The service calls it oneway, so a slow or dead client never blocks the service.
 */
public interface IStreamServiceCallBack extends android.os.IInterface
{
    String DESCRIPTOR = "com.calrirel.camon.services.IStreamServiceCallBack";

    public static abstract class Stub extends Binder implements IStreamServiceCallBack
    {
        private static class Proxy implements IStreamServiceCallBack
        {
            private IBinder mRemote;

            Proxy( IBinder remote )
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onLog( int priority, String message ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( priority );
                    data.writeString( message );

                    mRemote.transact( Stub.TRANSACTION_onLog, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onLog = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub()
        {
            this.attachInterface( this, DESCRIPTOR );
        }

        /**
         * Null for a null binder, the Stub itself within its own process, else a new Proxy.
         */
        public static IStreamServiceCallBack asInterface( IBinder binder )
        {
            if( binder == null )
            {
                return null;
            }

            IInterface iface = binder.queryLocalInterface( DESCRIPTOR );

            if( iface != null && iface instanceof IStreamServiceCallBack )
            {
                return (IStreamServiceCallBack)iface;
            }

            return new Proxy( binder );
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            String descriptor = DESCRIPTOR;

            if( code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION )
            {
                data.enforceInterface( descriptor );
            }

            switch( code )
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString( descriptor );
                    return true;
                }

                case TRANSACTION_onLog:
                {
                    int priority = data.readInt();
                    String message = data.readString();

                    onLog( priority, message );

                    return true;
                }
            }

            return super.onTransact( code, data, reply, flags );
        }
    }

    // No-op implementation
    class Default implements IStreamServiceCallBack
    {
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void onLog( int priority, String message ) throws RemoteException
        {
        }
    }

    /**
     * A log line of an adapter: priority -1 error, 0 information, 1 warning. An empty message
     * clears the line shown.
     */
    public void onLog( int priority, String message ) throws RemoteException;
}
