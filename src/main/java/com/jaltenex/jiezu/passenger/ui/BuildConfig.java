package com.jaltenex.jiezu.passenger.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
