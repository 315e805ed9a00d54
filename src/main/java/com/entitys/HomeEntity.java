package com.entitys;

/**
 * A category tile of the home page: either a server category (icon URL) or a local tile
 * (icon resource), and the screen a tap opens.
 */
public class HomeEntity {

    private String id;
    private String name;
    private String iconUrl;
    private int iconID;
    private Class<?> intentClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public Class<?> getIntentClass() {
        return intentClass;
    }

    public void setIntentClass(Class<?> intentClass) {
        this.intentClass = intentClass;
    }
}
