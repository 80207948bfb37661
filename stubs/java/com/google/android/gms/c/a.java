package com.google.android.gms.c;

import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

/**
 * Stand-in for the Play-services interface gms.c.a, written from its callers gms.c.b and
 * gms.c.c: the messenger interface, whose a(Message) sends a message to the other side.
 */
public interface a extends IInterface {
    void a(Message message) throws RemoteException;
}
