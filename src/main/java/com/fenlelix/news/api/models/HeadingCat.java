/*
 * Represents one row of the side menu for the expandable list library, built either directly with
 * an id and text or from a category. The category constructor decodes the label for display and
 * collects the direct children by parent id. The list library then reads that child list through
 * getChildList. The other constructors build plain rows that can carry an icon and a separator
 * flag but always have an empty child list.
 */
package com.fenlelix.news.api.models;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A heading row of the side menu. A top-level category heading holds its child categories and
 * shows a chevron when it has any; the other headings have no children.
 */
public class HeadingCat implements Parent<Category> {

    /**
     * Public and only set by the category constructor, so hand-built headings never show a
     * chevron.
     */
    public boolean chev = false;
    private String id;
    private String label;
    private String displayText;
    /**
     * This stays 0 unless a constructor with an icon argument is used.
     */
    private int icon = 0;
    private boolean seperator = false;
    /**
     * Initialised empty, so rows built without a category report no children rather than null.
     */
    private List<Category> categories = new ArrayList<>();

    public HeadingCat(String id, String displayText) {
        this.id = id;
        this.displayText = displayText;
    }

    public HeadingCat(String id, String displayText, boolean seperator) {
        this(id, displayText);
        this.seperator = seperator;
    }

    public HeadingCat(String id, String displayText, int icon) {
        this(id, displayText);
        this.icon = icon;
    }

    public HeadingCat(String id, String displayText, int icon, boolean seperator) {
        this(id, displayText, icon);
        this.seperator = seperator;
    }

    /**
     * Labels come URL-encoded, so "Health+%26+NHS" is shown as "Health & NHS". The children are
     * the categories of all whose parent is cat's id.
     */
    public HeadingCat(Category cat, List<Category> all) {
        this.id = cat.getId();
        this.label = cat.getLabel();
        try {
            // Besides turning "%26" into "&", URLDecoder also turns "+" into a space, which is how
            // "Health+%26+NHS" loses its plus signs.
            this.displayText = URLDecoder.decode(cat.getLabel(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.displayText = cat.getLabel();
        }
        for (Category child : all) {
            // equals is called on the heading's id, so a child with a null parent is never
            // matched. Only direct children are taken, in the order they appear in all.
            if (cat.getId().equals(child.getParent())) {
                categories.add(child);
            }
        }
        chev = categories.size() > 0;
    }

    public String getId() {
        return id;
    }

    // Headings that are not categories have no label of their own and report their text.
    public String getLabel() {
        return label != null ? label : displayText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isSeperator() {
        return seperator;
    }

    public void setSeperator(boolean seperator) {
        this.seperator = seperator;
    }

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public List<Category> getChildList() {
        return categories;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Every heading starts collapsed when the menu is built.
        return false;
    }
}
