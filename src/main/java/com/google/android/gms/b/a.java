/*
 * Binder glue for the object-wrapper interface: Stub.a turns an IBinder into an a, reusing an
 * implementation that lives in the same process and otherwise wrapping the binder in the proxy b.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.zzew;

public interface a extends IInterface {

    class Stub extends zzew implements a {
        public Stub() {
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static a a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return queryLocalInterface instanceof a ? (a) queryLocalInterface : new b(iBinder);
        }
    }
}
