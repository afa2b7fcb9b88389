/*
 * Holds one bottom tab, a display label and a target URL, read from the login JSON with no
 * setters.
 */
package com.fenlelix.news.api.models;

/**
 * A bottom tab of the login details; the url is stored with "%2F" for every slash.
 */
public class Tab {
    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
