package com.calranor.dance.JustDance.dynamicpages;

/**
 * One page of the dynamic startup content: its id and the url of its image.
 */
public class DynamicStartupPage {
    private final String id;
    private final String imageUrl;

    public DynamicStartupPage(String id, String imageUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
