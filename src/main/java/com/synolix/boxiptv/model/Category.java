package com.synolix.boxiptv.model;

/**
 * A live, VOD or series category as the server's category lists send it.
 */
public class Category {

    private String categoryId;
    private String categoryName;
    private String parentId;

    /**
     * Ids stay as the server's text. getCategoryId is what CategoryStore.getStreams takes to list
     * a category's channels.
     */
    public Category(String categoryId, String categoryName, String parentId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getParentId() {
        return parentId;
    }
}
