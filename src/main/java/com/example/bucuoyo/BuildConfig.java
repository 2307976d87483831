package com.example.bucuoyo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
