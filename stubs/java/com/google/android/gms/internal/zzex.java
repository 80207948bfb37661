package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play-services class gms.internal.zzex (Parcel helpers), written from its
 * callers gms.c.c (writer) and gms.c.b (reader).
 */
public final class zzex {
    /** Writes a present-flag, then the parcelable when there is one. */
    public static void zza(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, 0);
        }
    }

    /** Reads what zza(Parcel, Parcelable) wrote: null when the flag is not set. */
    public static <T extends Parcelable> T zza(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }
}
