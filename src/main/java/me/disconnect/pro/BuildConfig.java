package me.disconnect.pro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
