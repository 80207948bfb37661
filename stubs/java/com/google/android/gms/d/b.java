package com.google.android.gms.d;

/**
 * Stand-in for the Play-services class gms.d.b (the failure listener), written from its caller l:
 * told when the task fails.
 */
public interface b {
    void a();
}
