/*
 * Two Robolectric tests, both writing what they observe into seen so that one string or list
 * comparison can check order and content. The first gives two r objects three recording callbacks
 * each: it completes one with "FM" and the other with an IOException, then checks which callbacks
 * fired, what c returns or throws, and that a second outcome is refused. The second checks what
 * the static a methods of Stub and MessengerStub return for null, for the object itself and for a
 * plain Binder. It also sends one Message through a c built around the MessengerStub.
 */
package com.google.android.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.b.a.Stub;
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
    /**
     * Runs each callback at once on the calling thread, so callbacks given this executor have
     * added to seen before the call that fires them returns.
     */
    private final Executor direct = Runnable::run;
    private final List<Object> seen = new ArrayList<>();

    /**
     * Each call builds a new r and adds three listeners that append to the shared seen list:
     * "success " plus the result, "failure", and "complete " plus t.b().
     */
    private r<String> task() {
        r<String> task = ReflectionHelpers.callConstructor(r.class);
        task.a(direct, (c<String>) result -> seen.add("success " + result));
        task.a(direct, (b) () -> seen.add("failure"));
        task.a((a<String>) t -> seen.add("complete " + t.b())); // on the main thread
        return task;
    }

    @Test
    public void taskCompletesOnceAndTellsTheListenersOfItsOutcome() {
        r<String> ok = task();
        ok.a("FM");
        // The third listener runs only once the main looper is idled. This is why "complete true"
        // comes after "success FM" in the expected list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success FM, complete true]", seen.toString());
        assertEquals("FM", ok.c());
        // A second outcome is refused in both forms: b gives false and a throws.
        assertFalse(ok.b("again"));
        assertThrows(IllegalStateException.class, () -> ok.a("again"));

        seen.clear();
        r<String> failed = task();
        IOException cause = new IOException("offline");
        failed.a(cause);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failure, complete false]", seen.toString());
        // assertThrows returns the d that c threw. Its cause must be the very IOException passed
        // to a, not a copy.
        assertSame(cause, assertThrows(d.class, failed::c).getCause());
        assertFalse(failed.b(new IOException()));
    }

    /**
     * Records every Message handed to a in seen, so the proxy path below can be checked by reading
     * seen.get(0).
     */
    class MessengerStub extends com.google.android.gms.c.b {
        @Override public void a(Message message) { seen.add(message); }
    }

    @Test
    public void binderLookUpGivesNullTheLocalObjectOrAProxyThatReachesTheStub() throws Exception {
        IBinder remote = new Binder();
        Stub wrapper = new Stub();
        assertNull(Stub.a(null));
        assertSame(wrapper, Stub.a(wrapper));
        // For a plain Binder the result is neither null nor the Binder itself, but its asBinder
        // gives back the same Binder.
        assertSame(remote, ((com.google.android.gms.b.b) Stub.a(remote)).asBinder());

        MessengerStub stub = new MessengerStub();
        assertNull(MessengerStub.a((IBinder) null));
        assertSame(stub, MessengerStub.a(stub));
        assertSame(remote, ((com.google.android.gms.c.c) MessengerStub.a(remote)).asBinder());

        // obtain(null, 7, 3, 4) sets what 7, arg1 3 and arg2 4. The c is built through its IBinder
        // constructor around the stub, so the message must come out in seen with what and arg2
        // unchanged.
        Message message = Message.obtain(null, 7, 3, 4);
        ReflectionHelpers.callConstructor(com.google.android.gms.c.c.class,
                ClassParameter.from(IBinder.class, stub)).a(message);
        Message got = (Message) seen.get(0);
        assertEquals(7, got.what);
        assertEquals(4, got.arg2);
    }
}
