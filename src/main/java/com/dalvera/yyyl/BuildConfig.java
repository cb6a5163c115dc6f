package com.dalvera.yyyl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
