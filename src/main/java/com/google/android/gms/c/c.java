/*
 * Proxy that forwards a(Message) across a binder under the messenger-compat descriptor.
 */
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.zzev;
import com.google.android.gms.internal.zzex;

public final class c extends zzev implements a {
    c(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.iid.IMessengerCompat");
    }

    @Override
    public final void a(Message message) throws RemoteException {
        // The Message is written into a fresh parcel and sent as transaction 1, which the stub b
        // decodes.
        Parcel parcel = zzbc();
        zzex.zza(parcel, message);
        zzc(1, parcel);
    }
}
