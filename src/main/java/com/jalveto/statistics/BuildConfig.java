package com.jalveto.statistics;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
