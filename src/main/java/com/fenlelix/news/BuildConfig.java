package com.fenlelix.news;

/**
 * Written by hand: this repository builds one flavour, APP_ID 1.
 */
public final class BuildConfig {
    public static final int APP_ID = 1;
}
