package com.google.android.gms.c;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.zzew;

public abstract class b extends zzew implements a {
    /**
     * Null binder gives null; an in-process implementation is returned as is, anything else is
     * wrapped in a proxy.
     */
    public static a a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.iid.IMessengerCompat");
        return queryLocalInterface instanceof a ? (a) queryLocalInterface : new c(iBinder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // This stub serves no incoming calls, so any transaction reaching it fails.
        throw new NoSuchMethodError();
    }
}
