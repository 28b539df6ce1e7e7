package com.samsung.android.sdk.bixby;

public final class R {

    public final static class string {
        public static final int app_name = 2131034145;

    }
}
