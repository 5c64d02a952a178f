package com.quarolin.lite.entity;

import com.quarolin.lite.connection.ConnectionKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One category of the server's two-level category tree. A top-level category has parent id "0".
 */
public class CategoryInfo {

    private String categoryId;
    private String categoryName;
    private String parentCategoryId;
    private CategoryInfo parentCategory;
    private boolean selected;

    public CategoryInfo() {
    }

    public CategoryInfo(String categoryId, String categoryName, String parentCategoryId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentCategoryId = parentCategoryId;
    }

    /**
     * CategoryId is required. Suggested categories carry only the id, so the name and the parent
     * id stay null when their keys are missing.
     */
    public CategoryInfo(JSONObject json) throws JSONException {
        categoryId = json.getString(ConnectionKeys.CATEGORY_ID);
        categoryName = json.optString(ConnectionKeys.CATEGORY_NAME, null);
        parentCategoryId = json.optString(ConnectionKeys.CATEGORY_PARENT_CATEGORY_ID, null);
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public CategoryInfo getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(CategoryInfo parentCategory) {
        this.parentCategory = parentCategory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
