/*
 * Holds one side-menu category as read from the login JSON. It has only getters, so once filled
 * its values are never changed by the app's own code.
 */
package com.fenlelix.news.api.models;

/**
 * A category of the side menu. Top-level categories have a null or empty parent; the others
 * name their heading's id as parent.
 */
public class Category {
    private String id;
    private String parent;
    private String label;
    private String url;

    public String getId() {
        return id;
    }

    public String getParent() {
        return parent;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
