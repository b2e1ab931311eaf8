/*
 * Defines a Binder IPC contract through which a client controls and queries a camera and audio
 * streaming service that may run in another process. A client gets an instance from
 * Stub.asInterface: in the same process this is the service object itself, and otherwise it is a
 * Proxy wrapping the binder. Proxy writes the interface token and the arguments into a Parcel and
 * sends them under a numbered transaction code; for two-way calls it then reads a status header
 * and the result. Stub.onTransact reads the same fields in the same order and calls the matching
 * abstract method. _Parcel encodes nullable Parcelables, and Default answers every call with zero,
 * false or null.
 */
package com.calrirel.camon.services;

import android.graphics.Point;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import com.calrirel.camon.media.CameraInfo;

/**
 * Because this extends IInterface, every implementation, including Proxy and Default, must supply
 * asBinder.
 */
public interface IStreamService extends android.os.IInterface
{
    /**
     * Interface token that every Proxy request writes first and that onTransact checks. Stub also
     * registers its instance under this string, so queryLocalInterface can find it. Client and
     * service must carry the same string, or enforceInterface rejects each call.
     */
    String DESCRIPTOR = "com.calrirel.camon.services.IStreamService";

    /**
     * Service-side base. A concrete service extends Stub, implements the interface methods and
     * hands the instance out from its binding, so Binder delivers incoming transactions to
     * onTransact below. Being abstract, Stub supplies only the dispatch and leaves every business
     * method to the subclass.
     */
    public static abstract class Stub extends Binder implements IStreamService
    {
        private static class Proxy implements IStreamService
        {
            /**
             * Binder handle of the remote Stub, set once in the constructor. Every transaction
             * goes through it, and asBinder hands it back so the proxy can be passed on or
             * compared.
             */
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

            /**
             * Not part of IStreamService; it only reports the constant and never asks the remote
             * side.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallBack( IStreamServiceCallBack callback ) throws RemoteException
            {
                // Both parcels come from the platform pool and are handed back in the finally
                // block, so they are recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    // The token must come before the arguments, because onTransact calls
                    // enforceInterface before it reads anything else.
                    data.writeInterfaceToken( DESCRIPTOR );
                    // Only the callback's binder crosses the process boundary. The service
                    // rebuilds a callback object from it with
                    // IStreamServiceCallBack.Stub.asInterface.
                    data.writeStrongInterface( callback );

                    // Flag 0 makes the call synchronous: the thread blocks until the service's
                    // registerCallBack returns and the reply is filled.
                    mRemote.transact( Stub.TRANSACTION_registerCallBack, data, reply, 0 );
                    // Consumes the status header that onTransact writes with writeNoException. If
                    // the header describes an exception instead, it is rethrown here in the
                    // caller.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallBack( IStreamServiceCallBack callback ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeStrongInterface( callback );

                    // Same parcel layout as registerCallBack: the token, then the callback's
                    // binder. The call is synchronous, so when it returns the service has already
                    // run unregisterCallBack.
                    mRemote.transact( TRANSACTION_unregisterCallBack, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopWithTask( boolean removeTask ) throws RemoteException
            {
                // Only a request parcel is obtained: the call is one-way, so there is no reply to
                // read or recycle.
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // Booleans travel as ints, 1 for true and 0 for false; onTransact turns any
                    // nonzero value back into true.
                    data.writeInt( ( removeTask ? 1 : 0 ) );

                    // FLAG_ONEWAY returns as soon as the request is handed over, without waiting
                    // for stopWithTask to run. The service side writes nothing back for this code,
                    // so an exception thrown by the implementation does not reach this caller.
                    mRemote.transact( Stub.TRANSACTION_stopWithTask, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void restart( String hint ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // A null hint is written as a null string, and readString on the service side
                    // reads it back as null.
                    data.writeString( hint );

                    // One-way like stopWithTask, so returning from this method does not tell the
                    // caller whether the restart has begun.
                    mRemote.transact( Stub.TRANSACTION_restart, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setPowerSaveMode( boolean mode ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // The parameter is named mode here but enable in the interface declaration;
                    // either way it is packed as 1 or 0.
                    data.writeInt( ( mode ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setPowerSaveMode, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public String getServerAddress() throws RemoteException
            {
                // Synchronous getter: the request carries only the token, and the reply carries
                // the status header followed by one string.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String address;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getServerAddress, data, reply, 0 );
                    reply.readException();
                    // Read after readException, matching the order writeNoException then
                    // writeString in onTransact. A null address from the service arrives here as
                    // null.
                    address = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                // Returned only after the finally block has recycled both parcels; the string was
                // already read out, so it does not depend on them.
                return address;
            }

            @Override
            public int getServerPort() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int port;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getServerPort, data, reply, 0 );
                    reply.readException();
                    // The port comes back as a plain int with no range check on either side.
                    port = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return port;
            }

            @Override
            public int getNumberOfCameras() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int number;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getNumberOfCameras, data, reply, 0 );
                    reply.readException();
                    number = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return number;
            }

            @Override
            public CameraInfo getCameraInfo( int cameraId ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                CameraInfo info;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // The camera index is sent as given; any range check happens in the service
                    // implementation.
                    data.writeInt( cameraId );

                    mRemote.transact( Stub.TRANSACTION_getCameraInfo, data, reply, 0 );
                    reply.readException();
                    // _Parcel first reads a presence int. A 0 yields null without invoking
                    // CameraInfo.CREATOR; any other value lets the creator read the object that
                    // follows. Callers must therefore handle a null result.
                    info = _Parcel.readTypedObject( reply, CameraInfo.CREATOR );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return info;
            }

            @Override
            public int getCameraError() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int error;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getCameraError, data, reply, 0 );
                    reply.readException();
                    error = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return error;
            }

            @Override
            public void setSurface( android.view.Surface surface, int previewWidth, int previewHeight, int barHeightLeft, int barHeightRight ) throws RemoteException
            {
                // One-way setter with the largest payload: a nullable Surface followed by four
                // ints, which the setSurface case reads back in the same order.
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // Writes 1 followed by the Surface's own Parcelable form, or a lone 0 for a
                    // null surface, so a null argument reaches the service as null.
                    _Parcel.writeTypedObject( data, surface, 0 );
                    data.writeInt( previewWidth );
                    data.writeInt( previewHeight );
                    data.writeInt( barHeightLeft );
                    data.writeInt( barHeightRight );

                    // One-way, so the method returns before the service has used the surface or
                    // the dimensions.
                    mRemote.transact( Stub.TRANSACTION_setSurface, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public boolean isScreenCaptureCamera() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean isScreenCaptureCamera;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isScreenCaptureCamera, data, reply, 0 );
                    reply.readException();
                    // Any nonzero int decodes as true, mirroring the 1/0 encoding that onTransact
                    // writes.
                    isScreenCaptureCamera = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return isScreenCaptureCamera;
            }

            @Override
            public boolean isFrontCamera() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean isFrontCamera;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isFrontCamera, data, reply, 0 );
                    reply.readException();
                    isFrontCamera = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return isFrontCamera;
            }

            @Override
            public Point getFrameSize() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Point frameSize;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getFrameSize, data, reply, 0 );
                    reply.readException();
                    // The frame size comes back as a nullable Point with the same presence flag.
                    // For a 1280 by 720 frame, the reply holds the status header, then 1, 1280 and
                    // 720.
                    frameSize = _Parcel.readTypedObject( reply, Point.CREATOR );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return frameSize;
            }

            @Override
            public float getAverageFrameRate() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                float averageFrameRate;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getAverageFrameRate, data, reply, 0 );
                    reply.readException();
                    // The float travels at its full width, so the value arrives exactly as the
                    // service computed it.
                    averageFrameRate = reply.readFloat();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return averageFrameRate;
            }

            @Override
            public void setZoom( float zoom ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                // Unlike the other setters, setZoom obtains a reply parcel and transacts
                // synchronously. It blocks until the service has applied the zoom and surfaces any
                // exception reported in the status header.
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeFloat( zoom );

                    mRemote.transact( Stub.TRANSACTION_setZoom, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getZoom() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                float zoom;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getZoom, data, reply, 0 );
                    reply.readException();
                    zoom = reply.readFloat();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return zoom;
            }

            @Override
            public void setNightVision( boolean enable, int mode ) throws RemoteException
            {
                // The enabled flag is written before the mode int, and the setNightVision case
                // reads them in that order; swapping either side would mix the two values.
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( ( enable ? 1 : 0 ) );
                    data.writeInt( mode );

                    mRemote.transact( Stub.TRANSACTION_setNightVision, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setTimestamp( boolean enable ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( ( enable ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setTimestamp, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setFocusMode( String mode ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // The focus mode travels as a string, possibly null, and the service receives
                    // exactly what was written.
                    data.writeString( mode );

                    mRemote.transact( Stub.TRANSACTION_setFocusMode, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setExposureLock( boolean locked ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( ( locked ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setExposureLock, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setWhiteBalanceLock( boolean locked ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( ( locked ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setWhiteBalanceLock, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void autoFocus( int x, int y ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // x is written before y, and onTransact reads them in the same order, so a
                    // call with (320, 240) reaches the service as x=320, y=240. The encoding
                    // itself implies no coordinate space.
                    data.writeInt( x );
                    data.writeInt( y );

                    mRemote.transact( Stub.TRANSACTION_autoFocus, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setTorch( boolean enable ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( ( enable ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setTorch, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public boolean getTorch() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean torchOn;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getTorch, data, reply, 0 );
                    reply.readException();
                    torchOn = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return torchOn;
            }

            @Override
            public boolean isMotionDetected() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean motionDetected;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isMotionDetected, data, reply, 0 );
                    reply.readException();
                    motionDetected = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return motionDetected;
            }

            @Override
            public int getVideoBitrate() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int bitRate;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getVideoBitrate, data, reply, 0 );
                    reply.readException();
                    // The bitrate is carried as a 32-bit int, unchanged from what the service
                    // returns.
                    bitRate = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return bitRate;
            }

            @Override
            public int getAudioBitrate() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int bitRate;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getAudioBitrate, data, reply, 0 );
                    reply.readException();
                    bitRate = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return bitRate;
            }

            @Override
            public int getNumberOfStreams() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int numberOfStreams;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getNumberOfStreams, data, reply, 0 );
                    reply.readException();
                    numberOfStreams = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return numberOfStreams;
            }

            @Override
            public int getNumberOfAudioStreams() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int numberOfAudioStreams;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getNumberOfAudioStreams, data, reply, 0 );
                    reply.readException();
                    numberOfAudioStreams = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return numberOfAudioStreams;
            }

            @Override
            public void setGain( double gain ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // Gain travels as a 64-bit double, the only double-typed argument in this
                    // interface; the setGain case reads it with readDouble.
                    data.writeDouble( gain );

                    mRemote.transact( Stub.TRANSACTION_setGain, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void setMute( boolean enable ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // Parameter named enable, but it is packed as the mute flag, and the service
                    // case reads it into a variable named mute.
                    data.writeInt( ( enable ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setMute, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public boolean getMute() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean mute;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_getMute, data, reply, 0 );
                    reply.readException();
                    mute = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return mute;
            }

            @Override
            public boolean isScoConnected() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean scoConnected;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isScoConnected, data, reply, 0 );
                    reply.readException();
                    scoConnected = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return scoConnected;
            }

            @Override
            public boolean isH264Available() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean h264Available;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isH264Available, data, reply, 0 );
                    reply.readException();
                    h264Available = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return h264Available;
            }

            @Override
            public boolean isMJPEGAvailable() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean mjpegAvailable;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isMJPEGAvailable, data, reply, 0 );
                    reply.readException();
                    mjpegAvailable = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return mjpegAvailable;
            }

            @Override
            public boolean isScreenCaptureAvailable() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean screenCaptureAvailable;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isScreenCaptureAvailable, data, reply, 0 );
                    reply.readException();
                    screenCaptureAvailable = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return screenCaptureAvailable;
            }

            @Override
            public boolean isMangocamConnected() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean mangocamConnected;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isMangocamConnected, data, reply, 0 );
                    reply.readException();
                    mangocamConnected = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return mangocamConnected;
            }

            @Override
            public boolean isAngelcamConnected() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean angelcamConnected;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isAngelcamConnected, data, reply, 0 );
                    reply.readException();
                    angelcamConnected = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return angelcamConnected;
            }

            @Override
            public boolean isFlashConnected() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flashAvailable;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isFlashConnected, data, reply, 0 );
                    reply.readException();
                    flashAvailable = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return flashAvailable;
            }

            @Override
            public void setFlashSuspended( boolean suspended ) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // One-way like the other flag setters; the query for this flag is a separate,
                    // synchronous transaction.
                    data.writeInt( ( suspended ? 1 : 0 ) );

                    mRemote.transact( Stub.TRANSACTION_setFlashSuspended, data, null, Binder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public boolean isFlashSuspended() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean flashSuspended;

                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );

                    mRemote.transact( Stub.TRANSACTION_isFlashSuspended, data, reply, 0 );
                    reply.readException();
                    flashSuspended = ( 0 != reply.readInt() );
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return flashSuspended;
            }
        }

        /**
         * Transaction codes are consecutive offsets from IBinder.FIRST_CALL_TRANSACTION. Proxy
         * sends them and onTransact switches on them, so inserting or reordering a method changes
         * the numbers on the wire, and both processes must be built from the same list. For
         * example, getCameraInfo is offset 8; with FIRST_CALL_TRANSACTION equal to 1 it travels as
         * code 9.
         */
        static final int TRANSACTION_registerCallBack = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallBack = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stopWithTask = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_restart = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setPowerSaveMode = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getServerAddress = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getServerPort = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getNumberOfCameras = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getCameraInfo = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getCameraError = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setSurface = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_isScreenCaptureCamera = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_isFrontCamera = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getFrameSize = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_getAverageFrameRate = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_setZoom = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getZoom = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_setNightVision = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_setTimestamp = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setFocusMode = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setExposureLock = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_setWhiteBalanceLock = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_autoFocus = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_setTorch = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_getTorch = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_isMotionDetected = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getVideoBitrate = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_getAudioBitrate = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_getNumberOfStreams = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getNumberOfAudioStreams = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_setGain = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_setMute = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_getMute = (IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_isScoConnected = (IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_isH264Available = (IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_isMJPEGAvailable = (IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_isScreenCaptureAvailable = (IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_isMangocamConnected = (IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_isAngelcamConnected = (IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_isFlashConnected = (IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_setFlashSuspended = (IBinder.FIRST_CALL_TRANSACTION + 40);
        /**
         * The last code is offset 41, far below IBinder.LAST_CALL_TRANSACTION, so every code in
         * this list falls inside the range where onTransact enforces the token.
         */
        static final int TRANSACTION_isFlashSuspended = (IBinder.FIRST_CALL_TRANSACTION + 41);

        public Stub()
        {
            // attachInterface records this object under DESCRIPTOR. That record is what lets
            // asInterface in the same process return the object directly instead of a Proxy.
            this.attachInterface( this, DESCRIPTOR );
        }

        public static IStreamService asInterface( IBinder binder )
        {
            // A null binder yields null, so callers must check the result before use.
            if( binder == null )
            {
                return null;
            }

            // When the Stub lives in this process, calls go straight to the implementation on the
            // caller's thread with no parceling. FLAG_ONEWAY does not apply then, so even the
            // one-way setters run synchronously.
            IInterface iface = binder.queryLocalInterface( DESCRIPTOR );

            // The instanceof check guards against a different interface registered under the same
            // descriptor; failing it falls through to a Proxy.
            if( iface != null && iface instanceof IStreamService )
            {
                return (IStreamService)iface;
            }

            // A fresh Proxy is created on every call; it holds only the binder, so several proxies
            // for one binder behave the same.
            return new Proxy( binder );
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub is itself the Binder, so passing it to another process hands out this
            // object's binder.
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            // Local copy used both for the token check and for the answer to
            // INTERFACE_TRANSACTION.
            String descriptor = DESCRIPTOR;

            // every user call transaction carries the interface token
            if( code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION )
            {
                // enforceInterface reads the token that Proxy wrote first and throws a
                // SecurityException when it differs, so a mismatched caller never reaches the
                // switch. On success, the data position is left at the first argument.
                data.enforceInterface( descriptor );
            }

            switch( code )
            {
                // INTERFACE_TRANSACTION lies outside the user call range, so no token is checked.
                // It answers a descriptor query with the string alone and no status header.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString( descriptor );
                    return true;
                }

                case TRANSACTION_registerCallBack:
                {
                    // readStrongBinder restores the binder written by writeStrongInterface. The
                    // callback Stub's asInterface wraps it, so the service can call back into the
                    // client.
                    IStreamServiceCallBack callBack = IStreamServiceCallBack.Stub.asInterface( data.readStrongBinder() );
                    registerCallBack( callBack );
                    // Written only after registerCallBack returns; the proxy's readException
                    // expects this header before anything else.
                    reply.writeNoException();

                    return true;
                }

                case TRANSACTION_unregisterCallBack:
                {
                    IStreamServiceCallBack callBack = IStreamServiceCallBack.Stub.asInterface( data.readStrongBinder() );
                    unregisterCallBack( callBack );
                    reply.writeNoException();

                    return true;
                }

                case TRANSACTION_stopWithTask:
                {
                    // One-way cases write nothing into reply: Proxy passes null for it and never
                    // reads it. So these cases only read the arguments and invoke the method.
                    boolean removeTask = ( 0 != data.readInt() );

                    stopWithTask( removeTask );

                    return true;
                }

                case TRANSACTION_restart:
                {
                    String hint = data.readString();

                    restart( hint );

                    return true;
                }

                case TRANSACTION_setPowerSaveMode:
                {
                    boolean mode = ( 0 != data.readInt() );

                    setPowerSaveMode( mode );

                    return true;
                }

                case TRANSACTION_getServerAddress:
                {
                    // Getter cases call the implementation first, then write the status header,
                    // then the value, which is exactly the order Proxy reads them back.
                    String address = getServerAddress();
                    reply.writeNoException();
                    reply.writeString( address );

                    return true;
                }

                case TRANSACTION_getServerPort:
                {
                    int port = getServerPort();
                    reply.writeNoException();
                    reply.writeInt( port );

                    return true;
                }

                case TRANSACTION_getNumberOfCameras:
                {
                    int number = getNumberOfCameras();
                    reply.writeNoException();
                    reply.writeInt( number );

                    return true;
                }

                case TRANSACTION_getCameraInfo:
                {
                    // Arguments are read before the implementation runs, in the order the proxy
                    // wrote them after the token.
                    int cameraId = data.readInt();
                    CameraInfo info = getCameraInfo( cameraId );
                    reply.writeNoException();
                    // A null CameraInfo is encoded as a single 0. PARCELABLE_WRITE_RETURN_VALUE
                    // tells the object's writeToParcel that it is being written as a return value.
                    _Parcel.writeTypedObject( reply, info, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );

                    return true;
                }

                case TRANSACTION_getCameraError:
                {
                    int error = getCameraError();
                    reply.writeNoException();
                    reply.writeInt( error );

                    return true;
                }

                case TRANSACTION_setSurface:
                {
                    // The Surface is rebuilt through its CREATOR only when the presence flag is
                    // nonzero, so a null surface from the client reaches setSurface as null. The
                    // four ints follow in the order width, height, left bar, right bar.
                    Surface surface = _Parcel.readTypedObject( data, Surface.CREATOR );
                    int previewWidth = data.readInt();
                    int previewHeight = data.readInt();
                    int barHeightLeft = data.readInt();
                    int barHeightRight = data.readInt();

                    setSurface( surface, previewWidth, previewHeight, barHeightLeft, barHeightRight );

                    return true;
                }

                case TRANSACTION_isScreenCaptureCamera:
                {
                    boolean isScreenCaptureCamera = isScreenCaptureCamera();
                    reply.writeNoException();
                    // Booleans go back as 1 or 0 for the proxy's nonzero test.
                    reply.writeInt( ( isScreenCaptureCamera ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isFrontCamera:
                {
                    boolean isFrontCamera = isFrontCamera();
                    reply.writeNoException();
                    reply.writeInt( ( isFrontCamera ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_getFrameSize:
                {
                    Point frameSize = getFrameSize();
                    reply.writeNoException();
                    // Same nullable encoding as getCameraInfo, using Point's own Parcelable form.
                    _Parcel.writeTypedObject( reply, frameSize, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );

                    return true;
                }

                case TRANSACTION_getAverageFrameRate:
                {
                    float averageFrameRate = getAverageFrameRate();
                    reply.writeNoException();
                    reply.writeFloat( averageFrameRate );

                    return true;
                }

                case TRANSACTION_setZoom:
                {
                    float zoom = data.readFloat();

                    setZoom( zoom );
                    // setZoom is the one setter with a reply. The status header is written after
                    // the zoom is applied, which releases the blocked proxy call.
                    reply.writeNoException();

                    return true;
                }

                case TRANSACTION_getZoom:
                {
                    float zoom = getZoom();
                    reply.writeNoException();
                    reply.writeFloat( zoom );

                    return true;
                }

                case TRANSACTION_setNightVision:
                {
                    boolean enable = ( 0 != data.readInt() );
                    // The enabled flag comes first, then the mode, matching the proxy's write
                    // order.
                    int mode = data.readInt();

                    setNightVision( enable, mode );

                    return true;
                }

                case TRANSACTION_setTimestamp:
                {
                    boolean enable = ( 0 != data.readInt() );

                    setTimestamp( enable );

                    return true;
                }

                case TRANSACTION_setFocusMode:
                {
                    String mode = data.readString();

                    setFocusMode( mode );

                    return true;
                }

                case TRANSACTION_setExposureLock:
                {
                    boolean locked = ( 0 != data.readInt() );

                    setExposureLock( locked );

                    return true;
                }

                case TRANSACTION_setWhiteBalanceLock:
                {
                    boolean locked = ( 0 != data.readInt() );

                    setWhiteBalanceLock( locked );

                    return true;
                }

                case TRANSACTION_autoFocus:
                {
                    int x = data.readInt();
                    // x is read before y, the order in which the proxy wrote them.
                    int y = data.readInt();

                    autoFocus( x, y );

                    return true;
                }

                case TRANSACTION_setTorch:
                {
                    boolean enable = ( 0 != data.readInt() );

                    setTorch( enable );

                    return true;
                }

                case TRANSACTION_getTorch:
                {
                    boolean torchOn = getTorch();
                    reply.writeNoException();
                    reply.writeInt( ( torchOn ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isMotionDetected:
                {
                    boolean motionDetected = isMotionDetected();
                    reply.writeNoException();
                    reply.writeInt( ( motionDetected ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_getVideoBitrate:
                {
                    int bitRate = getVideoBitrate();
                    reply.writeNoException();
                    reply.writeInt( bitRate );

                    return true;
                }

                case TRANSACTION_getAudioBitrate:
                {
                    int bitRate = getAudioBitrate();
                    reply.writeNoException();
                    reply.writeInt( bitRate );

                    return true;
                }

                case TRANSACTION_getNumberOfStreams:
                {
                    int numberOfStreams = getNumberOfStreams();
                    reply.writeNoException();
                    reply.writeInt( numberOfStreams );

                    return true;
                }

                case TRANSACTION_getNumberOfAudioStreams:
                {
                    int numberOfAudioStreams = getNumberOfAudioStreams();
                    reply.writeNoException();
                    reply.writeInt( numberOfAudioStreams );

                    return true;
                }

                case TRANSACTION_setGain:
                {
                    // Read as a double to match writeDouble in the proxy; reading an int here
                    // would misalign every later read from the parcel.
                    double gain = data.readDouble();

                    setGain( gain );

                    return true;
                }

                case TRANSACTION_setMute:
                {
                    // The client's enable argument arrives here as mute, where 1 means true.
                    boolean mute = ( 0 != data.readInt() );

                    setMute( mute );

                    return true;
                }

                case TRANSACTION_getMute:
                {
                    boolean mute = getMute();
                    reply.writeNoException();
                    reply.writeInt( ( mute ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isScoConnected:
                {
                    boolean scoConnected = isScoConnected();
                    reply.writeNoException();
                    reply.writeInt( ( scoConnected ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isH264Available:
                {
                    boolean h264Available = isH264Available();
                    reply.writeNoException();
                    reply.writeInt( ( h264Available ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isMJPEGAvailable:
                {
                    boolean mjpegAvailable = isMJPEGAvailable();
                    reply.writeNoException();
                    reply.writeInt( ( mjpegAvailable ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isScreenCaptureAvailable:
                {
                    boolean screenCaptureAvailable = isScreenCaptureAvailable();
                    reply.writeNoException();
                    reply.writeInt( ( screenCaptureAvailable ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isMangocamConnected:
                {
                    boolean mangocamConnected = isMangocamConnected();
                    reply.writeNoException();
                    reply.writeInt( ( mangocamConnected ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isAngelcamConnected:
                {
                    boolean angelcamConnected = isAngelcamConnected();
                    reply.writeNoException();
                    reply.writeInt( ( angelcamConnected ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_isFlashConnected:
                {
                    boolean flashAvailable = isFlashConnected();
                    reply.writeNoException();
                    reply.writeInt( ( flashAvailable ? 1 : 0 ) );

                    return true;
                }

                case TRANSACTION_setFlashSuspended:
                {
                    boolean suspended = ( 0 != data.readInt() );

                    setFlashSuspended( suspended );

                    return true;
                }

                case TRANSACTION_isFlashSuspended:
                {
                    boolean flashSuspended = isFlashSuspended();
                    reply.writeNoException();
                    reply.writeInt( ( flashSuspended ? 1 : 0 ) );

                    return true;
                }
            }

            // Codes not matched above go to Binder.onTransact, which handles the platform's
            // built-in codes and returns false for any others.
            return super.onTransact( code, data, reply, flags );
        }
    }

    /**
     * Helpers for nullable Parcelables: a presence int comes before the object, so null costs a
     * single 0. Proxy and onTransact both use them, so the reader and writer must stay symmetric.
     * For a Point(640, 480) the parcel receives 1, 640, 480; for null it receives 0.
     */
    static class _Parcel
    {
        private static <T> T readTypedObject( Parcel parcel, Parcelable.Creator<T> creator )
        {
            // Any nonzero flag counts as present, matching the 1 that writeTypedObject writes. The
            // creator then consumes the object's own fields from the current position.
            if( 0 != parcel.readInt() )
            {
                return creator.createFromParcel( parcel );
            }
            else
            {
                // Nothing more is read for null, which leaves the parcel positioned at the next
                // field.
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject( Parcel parcel, T value, int parcelableFlags )
        {
            // parcelableFlags is forwarded unchanged: 0 for arguments and
            // PARCELABLE_WRITE_RETURN_VALUE for results.
            if( null != value )
            {
                parcel.writeInt( 1 );
                value.writeToParcel( parcel, parcelableFlags );
            }
            else
            {
                // A lone 0 marks null, and readTypedObject then returns null without touching a
                // creator.
                parcel.writeInt( 0 );
            }
        }
    }

    // No-op implementation returning default values
    class Default implements IStreamService
    {
        @Override
        public IBinder asBinder()
        {
            // No binder backs this object, so it cannot be sent to another process; callers that
            // need a binder get null.
            return null;
        }

        @Override
        public void registerCallBack( IStreamServiceCallBack callback ) throws RemoteException
        {
        }

        @Override
        public void unregisterCallBack( IStreamServiceCallBack callback ) throws RemoteException
        {
        }

        @Override
        public void stopWithTask( boolean removeTask ) throws RemoteException
        {
        }

        @Override
        public void restart( String hint ) throws RemoteException
        {
        }

        @Override
        public void setPowerSaveMode( boolean enable ) throws RemoteException
        {
        }

        @Override
        public String getServerAddress() throws RemoteException
        {
            // Callers of Default must handle a null address, the same as a proxy reply carrying
            // null.
            return null;
        }

        @Override
        public int getServerPort() throws RemoteException
        {
            // Every numeric query in Default answers zero, including this port.
            return 0;
        }

        @Override
        public int getNumberOfCameras() throws RemoteException
        {
            return 0;
        }

        @Override
        public CameraInfo getCameraInfo( int cameraId ) throws RemoteException
        {
            // Null here matches what the proxy yields when the service writes a 0 presence flag.
            return null;
        }

        @Override
        public int getCameraError() throws RemoteException
        {
            return 0;
        }

        @Override
        public void setSurface( Surface surface, int previewWidth, int previewHeight, int barHeightLeft, int barHeightRight ) throws RemoteException
        {
        }

        @Override
        public boolean isScreenCaptureCamera() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isFrontCamera() throws RemoteException
        {
            return false;
        }

        @Override
        public Point getFrameSize() throws RemoteException
        {
            // A null frame size follows the same contract as a remote null.
            return null;
        }

        @Override
        public float getAverageFrameRate() throws RemoteException
        {
            // Rates and zoom both report 0.0f in Default.
            return 0.0f;
        }

        @Override
        public void setZoom( float zoom ) throws RemoteException
        {
        }

        @Override
        public float getZoom() throws RemoteException
        {
            return 0.0f;
        }

        @Override
        public void setNightVision( boolean enable, int mode ) throws RemoteException
        {
        }

        @Override
        public void setTimestamp( boolean enable ) throws RemoteException
        {
        }

        @Override
        public void setFocusMode( String mode ) throws RemoteException
        {
        }

        @Override
        public void setExposureLock( boolean locked ) throws RemoteException
        {
        }

        @Override
        public void setWhiteBalanceLock( boolean locked ) throws RemoteException
        {
        }

        @Override
        public void autoFocus( int x, int y ) throws RemoteException
        {
        }

        @Override
        public void setTorch( boolean enable ) throws RemoteException
        {
        }

        @Override
        public boolean getTorch() throws RemoteException
        {
            // Every boolean query in Default reports false.
            return false;
        }

        @Override
        public boolean isMotionDetected() throws RemoteException
        {
            return false;
        }

        @Override
        public int getVideoBitrate() throws RemoteException
        {
            return 0;
        }

        @Override
        public int getAudioBitrate() throws RemoteException
        {
            return 0;
        }

        @Override
        public int getNumberOfStreams() throws RemoteException
        {
            return 0;
        }

        @Override
        public int getNumberOfAudioStreams() throws RemoteException
        {
            return 0;
        }

        @Override
        public void setGain( double gain ) throws RemoteException
        {
        }

        @Override
        public void setMute( boolean enable ) throws RemoteException
        {
        }

        @Override
        public boolean getMute() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isScoConnected() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isH264Available() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isMJPEGAvailable() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isScreenCaptureAvailable() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isMangocamConnected() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isAngelcamConnected() throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isFlashConnected() throws RemoteException
        {
            return false;
        }

        @Override
        public void setFlashSuspended( boolean suspended ) throws RemoteException
        {
        }

        @Override
        public boolean isFlashSuspended() throws RemoteException
        {
            return false;
        }
    }

    /**
     * Each declaration is served by Proxy over its numbered transaction and by a Stub subclass in
     * the service. Through the proxy, all void methods are one-way except registerCallBack,
     * unregisterCallBack and setZoom, which wait for the service.
     */
    public void registerCallBack( IStreamServiceCallBack callback ) throws RemoteException;
    public void unregisterCallBack( IStreamServiceCallBack callback ) throws RemoteException;
    /**
     * One-way through the proxy, so an exception thrown by the service implementation is not
     * reported back.
     */
    public void stopWithTask( boolean removeTask ) throws RemoteException;
    public void restart( String hint ) throws RemoteException;
    /**
     * Declared with enable; the proxy names the same argument mode.
     */
    public void setPowerSaveMode( boolean enable ) throws RemoteException;
    public String getServerAddress() throws RemoteException;
    public int getServerPort() throws RemoteException;
    public int getNumberOfCameras() throws RemoteException;
    /**
     * May return null; the proxy yields null whenever the service writes a 0 presence flag.
     */
    public CameraInfo getCameraInfo( int cameraId ) throws RemoteException;
    public int getCameraError() throws RemoteException;
    /**
     * The surface may be null, and the call is one-way through the proxy.
     */
    public void setSurface( Surface surface, int previewWidth, int previewHeight, int barHeightLeft, int barHeightRight ) throws RemoteException;
    public boolean isScreenCaptureCamera() throws RemoteException;
    public boolean isFrontCamera() throws RemoteException;
    /**
     * May return null, by the same presence-flag encoding.
     */
    public Point getFrameSize() throws RemoteException;
    public float getAverageFrameRate() throws RemoteException;
    /**
     * Synchronous through the proxy, unlike the other setters.
     */
    public void setZoom( float zoom ) throws RemoteException;
    public float getZoom() throws RemoteException;
    public void setNightVision( boolean enable, int mode ) throws RemoteException;
    public void setTimestamp( boolean enable ) throws RemoteException;
    public void setFocusMode( String mode ) throws RemoteException;
    public void setExposureLock( boolean locked ) throws RemoteException;
    public void setWhiteBalanceLock( boolean locked ) throws RemoteException;
    public void autoFocus( int x, int y ) throws RemoteException;
    public void setTorch( boolean enable ) throws RemoteException;
    public boolean getTorch() throws RemoteException;
    public boolean isMotionDetected() throws RemoteException;
    public int getVideoBitrate() throws RemoteException;
    public int getAudioBitrate() throws RemoteException;
    public int getNumberOfStreams() throws RemoteException;
    public int getNumberOfAudioStreams() throws RemoteException;
    /**
     * Sent through the proxy as a double and read back with readDouble.
     */
    public void setGain( double gain ) throws RemoteException;
    public void setMute( boolean enable ) throws RemoteException;
    public boolean getMute() throws RemoteException;
    public boolean isScoConnected() throws RemoteException;
    public boolean isH264Available() throws RemoteException;
    public boolean isMJPEGAvailable() throws RemoteException;
    public boolean isScreenCaptureAvailable() throws RemoteException;
    public boolean isMangocamConnected() throws RemoteException;
    public boolean isAngelcamConnected() throws RemoteException;
    public boolean isFlashConnected() throws RemoteException;
    /**
     * One-way through the proxy; the state is read back by a separate synchronous call.
     */
    public void setFlashSuspended( boolean suspended ) throws RemoteException;
    public boolean isFlashSuspended() throws RemoteException;
}
