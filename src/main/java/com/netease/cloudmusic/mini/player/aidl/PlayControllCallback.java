/*
 * Binder interface for delivering callbacks across processes: generic messages, an
 * activity-visibility query, FFT and beat audio data, and a service-destroyed notice. Stub is the
 * receiving side: onTransact reads arguments from the incoming Parcel and calls the matching
 * method. Proxy is the sending side. Each Proxy method writes the interface token and arguments in
 * the exact order onTransact reads them, then transacts with the same code. callback,
 * onFFTDataCapture and onAudioBeat are one-way and return at once; isActivityVisible and
 * serviceDestoryCallback wait for a reply that can carry a remote exception.
 */
package com.netease.cloudmusic.mini.player.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.cloudmusic.miniplayer.SerializableParcel;

public interface PlayControllCallback extends IInterface {

    /**
     * obj may be null; it travels behind a presence flag.
     */
    void callback(int what, int arg1, int arg2, SerializableParcel obj) throws RemoteException;
    boolean isActivityVisible() throws RemoteException;
    void onFFTDataCapture(float[] fft, int drawFast, int samplingRate) throws RemoteException;
    void onAudioBeat(boolean isBeat, float normalized, int bi) throws RemoteException;

    void serviceDestoryCallback() throws RemoteException;

    abstract class Stub extends Binder implements PlayControllCallback {
        /**
         * Token written by every proxy call and checked by enforceInterface before the stub reads
         * any argument; both sides must use the same string.
         */
        public static final java.lang.String DESCRIPTOR = "com.netease.cloudmusic.mini.player.aidl.PlayControllCallback";
        /**
         * Codes shared by Proxy and onTransact; renumbering one side alone would route calls to
         * the wrong method.
         */
        public static final int TRANSACTION_callback = 1;
        public static final int TRANSACTION_isActivityVisible = 2;
        public static final int TRANSACTION_onFFTDataCapture = 3;
        public static final int TRANSACTION_onAudioBeat = 4;
        public static final int TRANSACTION_serviceDestoryCallback = 5;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
            // returns it directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy that marshals calls.
         */
        public static PlayControllCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PlayControllCallback) {
                return (PlayControllCallback) iin;
            }
            return new PlayControllCallback.Stub.Proxy(binder);
        }

        /**
         * Fallback used by every Proxy when transact returns false. It can be set once: passing
         * null while unset returns false, and any call after it is set throws, even with null.
         */
        public static boolean setDefaultImpl(PlayControllCallback impl) {
            if (PlayControllCallback.Stub.Proxy.sDefaultImpl == null && impl != null) {
                PlayControllCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else if (PlayControllCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else {
                return false;
            }
        }

        public static PlayControllCallback getDefaultImpl() {
            return PlayControllCallback.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the framework's descriptor query without reading data.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    SerializableParcel _arg3;
                    // Presence flag written by the proxy: 0 means null, anything else means a
                    // SerializableParcel follows.
                    if ((0 != data.readInt())) {
                        _arg3 = SerializableParcel.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    this.callback(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                case TRANSACTION_isActivityVisible:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isActivityVisible();
                    // writeNoException goes before the result because the proxy's readException
                    // consumes that header before readInt.
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1) : (0)));
                    return true;
                }
                case TRANSACTION_onFFTDataCapture:
                {
                    data.enforceInterface(DESCRIPTOR);
                    float[] _arg0;
                    // Reads a length-prefixed array; a null array sent through writeFloatArray
                    // comes back as null.
                    _arg0 = data.createFloatArray();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.onFFTDataCapture(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onAudioBeat:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Booleans travel as ints, 1 for true.
                    _arg0 = (0 != data.readInt());
                    float _arg1;
                    _arg1 = data.readFloat();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.onAudioBeat(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_serviceDestoryCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.serviceDestoryCallback();
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements PlayControllCallback {
            /**
             * Static, so one fallback is shared by all proxies; it is set through
             * Stub.setDefaultImpl.
             */
            public static PlayControllCallback sDefaultImpl;

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void callback(int what, int arg1, int arg2, SerializableParcel obj) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(arg1);
                    _data.writeInt(arg2);
                    if ((obj != null)) {
                        _data.writeInt(1);
                        obj.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way: no reply Parcel, and transact returns without waiting for the
                    // receiver to run callback.
                    boolean _status = this.remote.transact(Stub.TRANSACTION_callback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // On failure the call is replayed on the default implementation if one is set;
                    // otherwise it returns with nothing delivered.
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        sDefaultImpl.callback(what, arg1, arg2, obj);
                        return;
                    }
                } finally {
                    // Recycled in finally, so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public boolean isActivityVisible() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Synchronous: blocks until the receiver has written its reply.
                    boolean _status = this.remote.transact(Stub.TRANSACTION_isActivityVisible, _data, _reply, 0);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        return sDefaultImpl.isActivityVisible();
                    }
                    // Throws here if the receiver reported an exception instead of a result; the
                    // boolean is read only after this check.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Both Parcels are recycled, reply first, however the method exits.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onFFTDataCapture(float[] fft, int drawFast, int samplingRate) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloatArray(fft);
                    _data.writeInt(drawFast);
                    _data.writeInt(samplingRate);
                    // One-way like callback; the float array is copied into the Parcel before
                    // sending.
                    boolean _status = this.remote.transact(Stub.TRANSACTION_onFFTDataCapture, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        sDefaultImpl.onFFTDataCapture(fft, drawFast, samplingRate);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onAudioBeat(boolean isBeat, float normalized, int bi) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isBeat ? 1 : 0);
                    _data.writeFloat(normalized);
                    _data.writeInt(bi);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_onAudioBeat, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        sDefaultImpl.onAudioBeat(isBeat, normalized, bi);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void serviceDestoryCallback() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Unlike the other notifications this one is synchronous, so an exception
                    // thrown on the receiving side surfaces through readException.
                    boolean _status = this.remote.transact(Stub.TRANSACTION_serviceDestoryCallback, _data, _reply, 0);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        sDefaultImpl.serviceDestoryCallback();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * Ignores every call: isActivityVisible reports false, and asBinder returns null, so there is
     * no Binder to send.
     */
    class NoOpImpl implements PlayControllCallback {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void callback(int what, int arg1, int arg2, SerializableParcel obj) throws RemoteException {

        }

        @Override
        public boolean isActivityVisible() throws RemoteException {
            return false;
        }

        @Override
        public void onFFTDataCapture(float[] fft, int drawFast, int samplingRate) throws RemoteException {

        }

        @Override
        public void onAudioBeat(boolean isBeat, float normalized, int bi) throws RemoteException {

        }

        @Override
        public void serviceDestoryCallback() throws RemoteException {

        }
    }
}
