package com.google.android.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.google.android.gms.d.a;
import com.google.android.gms.d.b;
import com.google.android.gms.d.c;
import com.google.android.gms.d.d;
import com.google.android.gms.d.r;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    private static final Executor DIRECT = Runnable::run;
    private final List<String> seen = new ArrayList<>();

    private r<String> listenedTask() {
        r<String> task = ReflectionHelpers.callConstructor(r.class);
        task.a(DIRECT, (c<String>) result -> seen.add("success " + result));
        task.a(DIRECT, (b) () -> seen.add("failure"));
        task.a((a<String>) t -> seen.add("complete " + t.b())); // on the main thread
        return task;
    }

    @Test
    public void taskRunsTheListenersOfItsOutcomeOnce() {
        r<String> ok = listenedTask();
        ok.a("FM");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success FM, complete true]", seen.toString());
        assertEquals("FM", ok.c());
        assertFalse(ok.b("again"));
        try {
            ok.a("again");
            fail();
        } catch (IllegalStateException expected) {
        }
        ok.a(DIRECT, (c<String>) result -> seen.add("late " + result));
        assertEquals("late FM", seen.get(2));

        seen.clear();
        r<String> failed = listenedTask();
        IOException cause = new IOException("offline");
        assertTrue(failed.b(cause));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failure, complete false]", seen.toString());
        assertTrue(failed.a());
        assertSame(cause, failed.d());
        try {
            failed.c();
            fail();
        } catch (d expected) {
            assertSame(cause, expected.getCause());
        }
        assertFalse(failed.b(new IOException()));
        try {
            failed.a(new IOException());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void binderLookUpGivesNullTheLocalObjectOrAProxy() {
        IBinder remote = new Binder();
        assertNull(com.google.android.gms.b.a.a_2.a(null));
        com.google.android.gms.b.a.a_2 wrapper = new com.google.android.gms.b.a.a_2();
        assertSame(wrapper, com.google.android.gms.b.a.a_2.a(wrapper));
        com.google.android.gms.b.a proxy = com.google.android.gms.b.a.a_2.a(remote);
        assertTrue(proxy instanceof com.google.android.gms.b.b);
        assertSame(remote, proxy.asBinder());

        assertNull(com.google.android.gms.c.b.a((IBinder) null));
        com.google.android.gms.c.b stub = new com.google.android.gms.c.b() {
            @Override
            public void a(Message message) {
            }
        };
        assertSame(stub, com.google.android.gms.c.b.a(stub));
        com.google.android.gms.c.a messenger = com.google.android.gms.c.b.a(remote);
        assertTrue(messenger instanceof com.google.android.gms.c.c);
        assertSame(remote, messenger.asBinder());
    }

    @Test
    public void messageSentThroughTheProxyReachesTheStub() throws Exception {
        final List<Message> received = new ArrayList<>();
        com.google.android.gms.c.b stub = new com.google.android.gms.c.b() {
            @Override
            public void a(Message message) {
                received.add(message);
            }
        };
        com.google.android.gms.c.a proxy = ReflectionHelpers.callConstructor(com.google.android.gms.c.c.class,
                ClassParameter.from(IBinder.class, stub));
        Message message = Message.obtain(null, 7, 3, 4);
        Bundle data = new Bundle();
        data.putString("station", "FM One");
        message.setData(data);
        proxy.a(message);

        assertEquals(1, received.size());
        Message got = received.get(0);
        assertEquals(7, got.what);
        assertEquals(3, got.arg1);
        assertEquals(4, got.arg2);
        assertEquals("FM One", got.getData().getString("station"));
        assertFalse(stub.transact(2, Parcel.obtain(), null, 0));
    }
}
