package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the phone's hidden telephony interface, which is the device's and not rebuilt.
 * The SDK jar's copy no longer has endCall(), which CallBlockerService calls only on phones
 * before Android 9; this gives it that method to compile against.
 */
public interface ITelephony extends IInterface {
    boolean endCall() throws RemoteException;

    abstract class Stub extends Binder implements ITelephony {
        public static ITelephony asInterface(IBinder binder) {
            // Gives null for remote binders, unlike AIDL.
            return binder == null ? null : (ITelephony) binder.queryLocalInterface("com.android.internal.telephony.ITelephony");
        }
    }
}
