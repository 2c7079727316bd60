package com.xm.texasholdem.shafa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
