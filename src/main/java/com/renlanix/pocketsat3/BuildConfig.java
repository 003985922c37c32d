package com.renlanix.pocketsat3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
