/*
 * Holds the parsed sign-in response for the app: the user's id, label and avatar, the bottom tabs,
 * and the side-menu categories. It has only getters, and none of its fields is ever set in the
 * code here.
 */
package com.fenlelix.news.api.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's sign-in answer, stored under "logindetails_json"; Gson fills it by field name.
 */
public class LoginDetails {
    private String id;
    private String label;
    private String avatar;
    /**
     * Unlike category, this has no default value, so callers get null when the JSON carries no
     * tabs.
     */
    private List<Tab> tabs;
    // The JSON that logout stores has no categories.
    private List<Category> category = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getAvatar() {
        return avatar;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public List<Category> getCategory() {
        return category;
    }
}
