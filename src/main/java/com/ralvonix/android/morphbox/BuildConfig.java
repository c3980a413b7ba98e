package com.ralvonix.android.morphbox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
