package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the Play-services class gms.internal.zzew (the binder stub base), written from its
 * callers gms.b.a.Stub and gms.c.b.
 */
public class zzew extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
