/*
 * Defines a Binder contract for querying and commanding a music player that may run in another
 * process. Callers get a PlayController from Stub.asInterface. In the same process that is the
 * Stub subclass itself; otherwise it is a Proxy that writes an interface token and the arguments
 * into a Parcel, sends them under a fixed transaction code, and reads the reply. On the service
 * side Stub.onTransact checks the token, reads the arguments in the same order, calls the subclass
 * method and writes back the result. The four void methods are sent one-way, while the rest block
 * until a result arrives. A process-wide default implementation, installed once, answers codes the
 * remote side did not handle.
 */
package com.netease.cloudmusic.mini.player.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.miniplayer.SerializableParcel;

/**
 * Every method declares RemoteException because a Proxy implementation forwards it across a Binder
 * transaction. Adding, removing or reordering parameters here must be mirrored in both the Proxy
 * method and the matching onTransact case, or the two sides will read different bytes.
 */
public interface PlayController extends IInterface {
    /**
     * Sent one-way as the func string followed by the callback's binder, so the caller gets no
     * confirmation that the callback was registered.
     */
    void addRPCCallback(String func, PlayControllCallback callback) throws RemoteException;

    boolean canAddMusicToNextPlay() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    float getAudioVolume() throws RemoteException;

    int getCurrentPlayIndex() throws RemoteException;

    int getCurrentTime() throws RemoteException;

    int getPlayMode() throws RemoteException;

    int getPlayType() throws RemoteException;

    int getPlaybackState() throws RemoteException;

    /**
     * May return null; over the wire the absence is carried by a leading 0 int rather than by an
     * empty object.
     */
    SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException;

    int getPlayingState() throws RemoteException;

    boolean isDlnaPlaying() throws RemoteException;

    /**
     * The id travels as a 64-bit long written right after the interface token.
     */
    boolean isMusicCacheComplete(long id) throws RemoteException;

    boolean isPlayerNotInit() throws RemoteException;

    boolean isPlayingFullTrialMusic() throws RemoteException;

    boolean isPlayingListenedFullTrialMusic() throws RemoteException;

    boolean isPlayingMusicInfo() throws RemoteException;

    boolean isPlayingPausedByUserOrStopped() throws RemoteException;

    boolean isPlayingProgram(long id) throws RemoteException;

    boolean isPlayingProgramInfo() throws RemoteException;

    boolean isPlayingRadio(long id) throws RemoteException;

    boolean isPlayingRadioInfo() throws RemoteException;

    boolean isPlayingSportRadio() throws RemoteException;

    boolean isRealPlaying() throws RemoteException;

    boolean isStopPlayAfterComplete() throws RemoteException;

    boolean isVehiclePlayerManager() throws RemoteException;

    /**
     * One-way like addRPCCallback: the callback is passed as a strong binder so the player side
     * can later call back into the caller's process.
     */
    void setCallback(PlayControllCallback playControllCallback) throws RemoteException;

    /**
     * Generic one-way command channel: code, arg1 and arg2 are opaque ints interpreted by the
     * implementation, and obj may be null. No result or exception comes back to a remote caller.
     */
    void call(int code, int arg1, int arg2, SerializableParcel obj ) throws RemoteException;

    /**
     * Same shape as call, but the payload is an Intent written with the Intent's own parcel
     * format.
     */
    void call2(int code, int arg1, int arg2, Intent obj ) throws RemoteException;

    /**
     * Service-side base class: a subclass supplies the player methods, and this Binder turns
     * incoming transactions into calls on them. Constructing it registers it under DESCRIPTOR so
     * in-process callers can use it directly.
     */
    public static abstract class Stub extends Binder implements PlayController {
        /**
         * The same string is written as the interface token by every Proxy method, checked by
         * enforceInterface in every dispatched case, and used as the key for attachInterface and
         * queryLocalInterface. Both processes must agree on it exactly.
         */
        public static final String DESCRIPTOR = "com.netease.cloudmusic.mini.player.aidl.PlayController";
        /**
         * Transaction codes are the wire contract with the other process. The proxy sends these
         * numbers and onTransact dispatches on them, so renumbering or reusing a code makes the
         * peer run a different method or not match at all.
         */
        public static final int TRANSACTION_addRPCCallback = 29;
        /**
         * Codes 26 to 29 belong to the four void methods, all sent with FLAG_ONEWAY; codes 1 to 25
         * are the two-way queries. All values must stay inside the range Binder reserves for user
         * calls, which starts at FIRST_CALL_TRANSACTION, equal to 1.
         */
        public static final int TRANSACTION_call = 26;
        public static final int TRANSACTION_call2 = 27;
        public static final int TRANSACTION_canAddMusicToNextPlay = 8;
        public static final int TRANSACTION_getAudioSessionId = 20;
        public static final int TRANSACTION_getAudioVolume = 25;
        public static final int TRANSACTION_getCurrentPlayIndex = 18;
        public static final int TRANSACTION_getCurrentTime = 19;
        public static final int TRANSACTION_getPlayMode = 22;
        public static final int TRANSACTION_getPlayType = 21;
        public static final int TRANSACTION_getPlaybackState = 24;
        public static final int TRANSACTION_getPlayingSimpleMusic = 17;
        public static final int TRANSACTION_getPlayingState = 23;
        public static final int TRANSACTION_isDlnaPlaying = 3;
        public static final int TRANSACTION_isMusicCacheComplete = 4;
        public static final int TRANSACTION_isPlayerNotInit = 14;
        public static final int TRANSACTION_isPlayingFullTrialMusic = 12;
        public static final int TRANSACTION_isPlayingListenedFullTrialMusic = 13;
        public static final int TRANSACTION_isPlayingMusicInfo = 7;
        public static final int TRANSACTION_isPlayingPausedByUserOrStopped = 1;
        public static final int TRANSACTION_isPlayingProgram = 6;
        public static final int TRANSACTION_isPlayingProgramInfo = 9;
        public static final int TRANSACTION_isPlayingRadio = 5;
        public static final int TRANSACTION_isPlayingRadioInfo = 10;
        public static final int TRANSACTION_isPlayingSportRadio = 11;
        public static final int TRANSACTION_isRealPlaying = 2;
        public static final int TRANSACTION_isStopPlayAfterComplete = 15;
        public static final int TRANSACTION_isVehiclePlayerManager = 16;
        public static final int TRANSACTION_setCallback = 28;

        public static class Proxy implements PlayController {
            // Local fallback used when the remote side does not handle a transaction.
            public static PlayController sDefaultImpl;
            /**
             * The remote binder every transaction goes through; it is also what asBinder hands
             * out, so passing this proxy to another process passes the original remote object, not
             * the proxy.
             */
            public IBinder mRemote;

            /**
             * Performs no check on the binder; asInterface is the usual path and only builds a
             * Proxy when no local PlayController is registered under DESCRIPTOR.
             */
            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void call(int code, int arg1, int arg2, SerializableParcel obj)
                    throws RemoteException {
                // Wire layout: token, code, arg1, arg2, a presence int, then the
                // SerializableParcel body only when the presence int is 1. The TRANSACTION_call
                // case reads these fields in exactly this order.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(PlayController.Stub.DESCRIPTOR);
                    data.writeInt(code);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
                    // The presence int lets the reader know whether an object body follows, so
                    // null can be carried without a separate encoding. For example, call(5, 0, 0,
                    // null) sends the ints 5, 0, 0, 0 after the token and nothing more.
                    if (obj != null) {
                        data.writeInt(1);
                        obj.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes this a one-way transaction. No reply parcel is passed, the
                    // caller does not wait, and nothing the implementation returns or throws comes
                    // back. transact returns false only when the remote side did not handle the
                    // code. Only then is the static fallback used, and only if one is installed.
                    if (mRemote.transact(TRANSACTION_call, data, null, IBinder.FLAG_ONEWAY) || getDefaultImpl() == null) {
                        return;
                    }
                    sDefaultImpl.call(code, arg1, arg2, obj);
                }
                finally {
                    // Recycling in finally returns the parcel to the pool even when writeToParcel
                    // or transact throws; the parcel must not be touched after this.
                    data.recycle();
                }
            }
            @Override
            public void call2(int code, int arg1, int arg2, Intent obj)
                    throws RemoteException {
                // Same layout as call, with the payload written by Intent.writeToParcel and
                // rebuilt on the other side by Intent.CREATOR.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(PlayController.Stub.DESCRIPTOR);
                    data.writeInt(code);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
                    if (obj != null) {
                        data.writeInt(1);
                        obj.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // One-way like call: a false return only means the code was unhandled, and
                    // only then is an installed default implementation used instead.
                    if (mRemote.transact(TRANSACTION_call2, data, null, IBinder.FLAG_ONEWAY) || getDefaultImpl() == null) {
                        return;
                    }
                    sDefaultImpl.call2(code, arg1, arg2, obj);
                }
                finally {
                    data.recycle();
                }
            }
            @Override
            public void addRPCCallback(String func, PlayControllCallback playControllCallback) throws RemoteException {
                // Layout is token, func string, then the callback binder. onTransact reads the
                // string first because Java evaluates call arguments left to right.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(PlayController.Stub.DESCRIPTOR);
                    data.writeString(func);
                    // A null callback is sent as a null binder. A non-null one is sent as its
                    // binder so the receiving process gets a handle that calls back into this
                    // process.
                    data.writeStrongBinder(playControllCallback != null ? playControllCallback.asBinder() : null);
                    // FLAG_ONEWAY with no reply parcel, so a registration failure on the player
                    // side is never reported here.
                    if (this.mRemote.transact(Stub.TRANSACTION_addRPCCallback, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.Proxy.sDefaultImpl.addRPCCallback(func, playControllCallback);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than this proxy, so identity checks and
                // re-sending use the real remote object.
                return this.mRemote;
            }

            @Override
            public boolean canAddMusicToNextPlay() throws RemoteException {
                // The result starts true and is cleared only when the reply int is 0, so any
                // nonzero int decodes as true. This matches the 1 or 0 that onTransact writes for
                // booleans.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // When transact returns false, the remote side did not handle the code; if a
                    // default implementation is installed, its answer is returned and the reply
                    // parcel is never read.
                    if (!this.mRemote.transact(Stub.TRANSACTION_canAddMusicToNextPlay, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().canAddMusicToNextPlay();
                    }
                    // readException consumes the status header written by writeNoException or by
                    // the Binder framework; when the remote method threw, the exception is
                    // rethrown here. It must run before readInt, because the header precedes the
                    // result.
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    // Both parcels are recycled on every path, including the
                    // default-implementation return and a rethrown remote exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAudioSessionId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same two-way pattern as every getter: token only, blocking transact, then
                    // status header and one int.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getAudioSessionId, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAudioSessionId();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getAudioVolume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getAudioVolume, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAudioVolume();
                    }
                    reply.readException();
                    // The value must be read with readFloat because onTransact writes it with
                    // writeFloat; reading it as an int would reinterpret the raw float bits.
                    float readFloat = reply.readFloat();
                    return readFloat;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Not part of PlayController; it only reports the same descriptor that every
             * transaction writes as its token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getCurrentPlayIndex() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getCurrentPlayIndex, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCurrentPlayIndex();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCurrentTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getCurrentTime, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCurrentTime();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlayMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPlayMode, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPlayMode();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlayType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPlayType, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPlayType();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlaybackState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPlaybackState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPlaybackState();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same fallback rule as the other two-way calls: an unhandled code with a
                    // default installed returns that implementation's music info.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPlayingSimpleMusic, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPlayingSimpleMusic();
                    }
                    reply.readException();
                    // A nonzero presence int means a SimpleMusicInfo body follows and CREATOR
                    // rebuilds it from the rest of the reply; 0 means the service had no music and
                    // null is returned.
                    if (reply.readInt() != 0) {
                        SimpleMusicInfo simpleMusicInfo = SimpleMusicInfo.CREATOR.createFromParcel(reply);
                        return simpleMusicInfo;
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlayingState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPlayingState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPlayingState();
                    }
                    reply.readException();
                    int readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isDlnaPlaying() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isDlnaPlaying, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isDlnaPlaying();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMusicCacheComplete(long id) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The id is the only argument; onTransact reads it with readLong right after
                    // enforceInterface, so the type and position must stay as written.
                    data.writeLong(id);
                    // On the fallback path the default implementation receives the same id that
                    // was written into the parcel.
                    if (!this.mRemote.transact(Stub.TRANSACTION_isMusicCacheComplete, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isMusicCacheComplete(id);
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayerNotInit() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayerNotInit, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayerNotInit();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingFullTrialMusic() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingFullTrialMusic, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingFullTrialMusic();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingListenedFullTrialMusic() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingListenedFullTrialMusic, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingListenedFullTrialMusic();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingMusicInfo() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingMusicInfo, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingMusicInfo();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingPausedByUserOrStopped() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingPausedByUserOrStopped, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingPausedByUserOrStopped();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingProgram(long id) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Written as a long in the same slot used by isMusicCacheComplete and
                    // isPlayingRadio; each is told apart only by its transaction code.
                    data.writeLong(id);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingProgram, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingProgram(id);
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingProgramInfo() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingProgramInfo, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingProgramInfo();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingRadio(long id) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The id is read back by readLong in the TRANSACTION_isPlayingRadio case
                    // before the implementation is called.
                    data.writeLong(id);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingRadio, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingRadio(id);
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingRadioInfo() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingRadioInfo, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingRadioInfo();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlayingSportRadio() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isPlayingSportRadio, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPlayingSportRadio();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRealPlaying() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isRealPlaying, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isRealPlaying();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isStopPlayAfterComplete() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isStopPlayAfterComplete, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isStopPlayAfterComplete();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isVehiclePlayerManager() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isVehiclePlayerManager, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isVehiclePlayerManager();
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCallback(PlayControllCallback playControllCallback) throws RemoteException {
                // No reply parcel is obtained because the call is sent one-way; only the data
                // parcel needs recycling.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback becomes a null binder on the wire; onTransact converts
                    // whatever binder arrives through PlayControllCallback.Stub.asInterface.
                    data.writeStrongBinder(playControllCallback != null ? playControllCallback.asBinder() : null);
                    // Returns at once after the one-way send; the default implementation is used
                    // only when the code was unhandled and one is installed.
                    if (this.mRemote.transact(Stub.TRANSACTION_setCallback, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().setCallback(playControllCallback);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Read by every Proxy method as the fallback for unhandled codes; it is null until
         * setDefaultImpl succeeds.
         */
        public static PlayController getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Installs the fallback at most once per process. A second call throws
         * IllegalStateException even when its argument is null. A null argument with nothing
         * installed returns false and leaves the slot empty. For example, setDefaultImpl(null)
         * returns false, then setDefaultImpl(x) returns true, and any later call throws. Nothing
         * shown here clears the slot.
         */
        public static boolean setDefaultImpl(PlayController playController) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (playController == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = playController;
                return true;
            }
        }

        /**
         * attachInterface records this object under DESCRIPTOR, so queryLocalInterface on this
         * same binder returns it, which lets asInterface avoid marshalling for callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Entry point for callers holding an IBinder, typically from a service connection. A null
         * binder yields null instead of a proxy that would fail on its first call.
         */
        public static PlayController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object registered under DESCRIPTOR that implements PlayController is
            // returned as is, so calls run directly without parcels. Otherwise, for a remote
            // binder or a local object of another type, a new Proxy wraps the binder on each call.
            return (localInterface == null || !(localInterface instanceof PlayController)) ? new Proxy(binder) : (PlayController) localInterface;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so handing it out lets other processes reach this
            // object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Each case reads its arguments in exactly the order the matching Proxy method
                // wrote them.
                case TRANSACTION_isPlayingPausedByUserOrStopped: {
                    // Checks the token written by writeInterfaceToken before any argument is read,
                    // and throws if the descriptor differs, so a parcel built for another
                    // interface is rejected.
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingPausedByUserOrStopped = isPlayingPausedByUserOrStopped();
                    // The no-exception header must precede the result, because the Proxy calls
                    // readException before reading the value.
                    reply.writeNoException();
                    // Booleans travel as 1 or 0; the Proxy decodes any nonzero int as true.
                    reply.writeInt(isPlayingPausedByUserOrStopped ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRealPlaying: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isRealPlaying = isRealPlaying();
                    reply.writeNoException();
                    reply.writeInt(isRealPlaying ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isDlnaPlaying: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isDlnaPlaying = isDlnaPlaying();
                    reply.writeNoException();
                    reply.writeInt(isDlnaPlaying ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isMusicCacheComplete: {
                    parcel.enforceInterface(DESCRIPTOR);
                    // The single long argument is read right after the token, in the position
                    // where the Proxy wrote it.
                    boolean isMusicCacheComplete = isMusicCacheComplete(parcel.readLong());
                    reply.writeNoException();
                    reply.writeInt(isMusicCacheComplete ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingRadio: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingRadio = isPlayingRadio(parcel.readLong());
                    reply.writeNoException();
                    reply.writeInt(isPlayingRadio ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingProgram: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingProgram = isPlayingProgram(parcel.readLong());
                    reply.writeNoException();
                    reply.writeInt(isPlayingProgram ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingMusicInfo: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingMusicInfo = isPlayingMusicInfo();
                    reply.writeNoException();
                    reply.writeInt(isPlayingMusicInfo ? 1 : 0);
                    return true;
                }
                case TRANSACTION_canAddMusicToNextPlay: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean canAddMusicToNextPlay = canAddMusicToNextPlay();
                    reply.writeNoException();
                    reply.writeInt(canAddMusicToNextPlay ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingProgramInfo: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingProgramInfo = isPlayingProgramInfo();
                    reply.writeNoException();
                    reply.writeInt(isPlayingProgramInfo ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingRadioInfo: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingRadioInfo = isPlayingRadioInfo();
                    reply.writeNoException();
                    reply.writeInt(isPlayingRadioInfo ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingSportRadio: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingSportRadio = isPlayingSportRadio();
                    reply.writeNoException();
                    reply.writeInt(isPlayingSportRadio ? 1 : 0);
                    return true;
                }
                // The literal 12 equals TRANSACTION_isPlayingFullTrialMusic, so this case pairs
                // with that Proxy method; changing the constant without changing this label would
                // split the two sides.
                case 12: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingFullTrialMusic = isPlayingFullTrialMusic();
                    reply.writeNoException();
                    reply.writeInt(isPlayingFullTrialMusic ? 1 : 0);
                    return true;
                }
                // The literal 13 equals TRANSACTION_isPlayingListenedFullTrialMusic and must stay
                // equal to that constant for the Proxy call to land here.
                case 13: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayingListenedFullTrialMusic = isPlayingListenedFullTrialMusic();
                    reply.writeNoException();
                    reply.writeInt(isPlayingListenedFullTrialMusic ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayerNotInit: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isPlayerNotInit = isPlayerNotInit();
                    reply.writeNoException();
                    reply.writeInt(isPlayerNotInit ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isStopPlayAfterComplete: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isStopPlayAfterComplete = isStopPlayAfterComplete();
                    reply.writeNoException();
                    reply.writeInt(isStopPlayAfterComplete ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isVehiclePlayerManager: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isVehiclePlayerManager = isVehiclePlayerManager();
                    reply.writeNoException();
                    reply.writeInt(isVehiclePlayerManager ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPlayingSimpleMusic: {
                    SimpleMusicInfo playingSimpleMusic;
                    parcel.enforceInterface(DESCRIPTOR);
                    playingSimpleMusic = getPlayingSimpleMusic();
                    reply.writeNoException();
                    // A 1 then the body, or a lone 0 for null, is the presence encoding the Proxy
                    // checks before calling SimpleMusicInfo.CREATOR.
                    if (playingSimpleMusic != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a return value rather than an argument.
                        playingSimpleMusic.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getCurrentPlayIndex: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int currentPlayIndex = getCurrentPlayIndex();
                    reply.writeNoException();
                    reply.writeInt(currentPlayIndex);
                    return true;
                }
                case TRANSACTION_getCurrentTime: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int currentTime = getCurrentTime();
                    reply.writeNoException();
                    reply.writeInt(currentTime);
                    return true;
                }
                case TRANSACTION_getAudioSessionId: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int audioSessionId = getAudioSessionId();
                    reply.writeNoException();
                    reply.writeInt(audioSessionId);
                    return true;
                }
                case TRANSACTION_getPlayType: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int playType = getPlayType();
                    reply.writeNoException();
                    reply.writeInt(playType);
                    return true;
                }
                case TRANSACTION_getPlayMode: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int playMode = getPlayMode();
                    reply.writeNoException();
                    reply.writeInt(playMode);
                    return true;
                }
                case TRANSACTION_getPlayingState: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int playingState = getPlayingState();
                    reply.writeNoException();
                    reply.writeInt(playingState);
                    return true;
                }
                case TRANSACTION_getPlaybackState: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int playbackState = getPlaybackState();
                    reply.writeNoException();
                    reply.writeInt(playbackState);
                    return true;
                }
                case TRANSACTION_getAudioVolume: {
                    parcel.enforceInterface(DESCRIPTOR);
                    float audioVolume = getAudioVolume();
                    reply.writeNoException();
                    // The float is written raw and must be read back with readFloat on the Proxy
                    // side.
                    reply.writeFloat(audioVolume);
                    return true;
                }
                case TRANSACTION_call: {
                    // Stays null when the presence int is 0, so the implementation receives null
                    // exactly when the caller passed null.
                    SerializableParcel obj = null;
                    parcel.enforceInterface(DESCRIPTOR);
                    // The code, arg1 and arg2 are read in the order the Proxy wrote them, before
                    // the presence int and optional body.
                    int callCode = parcel.readInt();
                    int arg1 = parcel.readInt();
                    int arg2 = parcel.readInt();
                    if ((parcel.readInt()) != 0) {
                        obj = SerializableParcel.CREATOR.createFromParcel(parcel);
                    }
                    // Nothing is written to reply because the Proxy sends this code one-way
                    // without a reply parcel; an exception thrown here does not reach the caller.
                    call(callCode, arg1, arg2, obj);
                    return true;
                }
                case TRANSACTION_call2: {
                    Intent obj = null;
                    parcel.enforceInterface(DESCRIPTOR);
                    int callCode = parcel.readInt();
                    int arg1 = parcel.readInt();
                    int arg2 = parcel.readInt();
                    // Same presence check as call; a nonzero int means an Intent body follows and
                    // Intent.CREATOR rebuilds it.
                    if ((parcel.readInt()) != 0) {
                        obj = Intent.CREATOR.createFromParcel(parcel);
                    }
                    call2(callCode, arg1, arg2, obj);
                    return true;
                }
                case TRANSACTION_setCallback: {
                    parcel.enforceInterface(DESCRIPTOR);
                    // The received binder is turned back into a callback interface before the
                    // implementation stores or uses it; no reply is written because the call is
                    // one-way.
                    setCallback(PlayControllCallback.Stub.asInterface(parcel.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_addRPCCallback: {
                    parcel.enforceInterface(DESCRIPTOR);
                    // Java evaluates these arguments left to right, so the string is read before
                    // the binder, matching the Proxy's write order; swapping them would misread
                    // the parcel.
                    addRPCCallback(parcel.readString(), PlayControllCallback.Stub.asInterface(parcel.readStrongBinder()));
                    return true;
                }
                // Interface descriptor query
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query without enforceInterface, because
                    // that query carries no interface token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Lets Binder handle its own codes and report false for anything else, which
                    // the calling Proxy treats as unhandled.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }

    /**
     * No-op implementation: every query returns false, 0, 0.0f or null, and every command does
     * nothing. As a class nested in an interface it is implicitly public and static, and since it
     * is non-null setDefaultImpl would accept it.
     */
    class EmptyPlayController implements PlayController {
        @Override
        public void addRPCCallback(String name, PlayControllCallback callback) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            // Returns null because no binder backs this object, so it cannot be sent to another
            // process as a PlayController.
            return null;
        }

        @Override
        public void call(int code, int arg1, int arg2, SerializableParcel obj)
                throws RemoteException {

        }

        @Override
        public void call2(int code, int arg1, int arg2, Intent obj)
                throws RemoteException {

        }
        @Override
        public boolean canAddMusicToNextPlay() throws RemoteException {
            return false;
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            return 0;
        }

        @Override
        public float getAudioVolume() throws RemoteException {
            return 0.0f;
        }

        @Override
        public int getCurrentPlayIndex() throws RemoteException {
            return 0;
        }

        @Override
        public int getCurrentTime() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlayMode() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlayType() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlaybackState() throws RemoteException {
            return 0;
        }

        @Override
        public SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException {
            // Returns null, the same value a Proxy produces when the reply's presence int is 0.
            return null;
        }

        @Override
        public int getPlayingState() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isDlnaPlaying() throws RemoteException {
            return false;
        }

        @Override
        public boolean isMusicCacheComplete(long id) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayerNotInit() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingFullTrialMusic() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingListenedFullTrialMusic() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingMusicInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingPausedByUserOrStopped() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingProgram(long id) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingProgramInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingRadio(long id) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingRadioInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingSportRadio() throws RemoteException {
            return false;
        }

        @Override
        public boolean isRealPlaying() throws RemoteException {
            return false;
        }

        @Override
        public boolean isStopPlayAfterComplete() throws RemoteException {
            return false;
        }

        @Override
        public boolean isVehiclePlayerManager() throws RemoteException {
            return false;
        }

        /**
         * The callback is discarded, so nothing registered here is ever called back.
         */
        @Override
        public void setCallback(PlayControllCallback cb) throws RemoteException {}
    }
}
