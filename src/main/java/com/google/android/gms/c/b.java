/*
 * Server-side stub for the messenger-compat interface, paired with the proxy c. Subclasses
 * implement a(Message), and onTransact unpacks incoming transaction 1 into that call.
 */
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.zzew;
import com.google.android.gms.internal.zzex;

public abstract class b extends zzew implements a {
    public b() {
        attachInterface(this, "com.google.android.gms.iid.IMessengerCompat");
    }

    /**
     * Returns null for a null binder, the local object when the binder lives in this process and
     * implements a, and a new c proxy otherwise.
     */
    public static a a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.iid.IMessengerCompat");
        return queryLocalInterface instanceof a ? (a) queryLocalInterface : new c(iBinder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Code 1 is the call that c.a(Message) sends: deliver its Message to a(Message).
        if (code == 1) {
            // A parcel whose interface token does not match this descriptor is rejected before it
            // is read.
            data.enforceInterface("com.google.android.gms.iid.IMessengerCompat");
            a(zzex.zza(data, Message.CREATOR));
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
