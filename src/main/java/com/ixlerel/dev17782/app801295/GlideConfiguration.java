package com.ixlerel.dev17782.app801295;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer the ARGB_8888 decode format
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
