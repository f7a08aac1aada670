/*
 * Plain holder for the metadata of a local theme or pack, filled through setters; most fields have
 * a setter only.
 */
package com.nordelor.coolsms.ui.store.model;

public class ThemeInfo {

    private String code;
    private String title;
    private String description;
    private String author;
    private String version;
    private String previewPath;
    private String iconPath;
    /**
     * The size is kept as text, not as a number.
     */
    private String size;
    private String type;

    public void setCode(String code) {
        this.code = code;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * getVersion and getBaseUrl both return the version field, so a value set through setVersion
     * comes back from either getter.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * URL of the pack's small icons zip, which the detail parser stores as the version.
     */
    public String getBaseUrl() {
        return version;
    }

    public void setType(String type) {
        this.type = type;
    }

}
