package com.mivorio.dev137436.app236898;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
        // Images decode at four bytes per pixel where possible.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
