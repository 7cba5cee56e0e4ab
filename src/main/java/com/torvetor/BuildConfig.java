package com.torvetor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
