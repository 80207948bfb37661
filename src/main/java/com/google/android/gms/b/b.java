/*
 * Client-side proxy that sends calls for the object-wrapper descriptor through a remote IBinder.
 */
package com.google.android.gms.b;

import android.os.IBinder;

import com.google.android.gms.internal.zzev;

public final class b extends zzev implements a {
    b(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
