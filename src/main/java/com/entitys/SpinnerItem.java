package com.entitys;

/**
 * A product of a feed category on the add-order screen, with its unit (吨 or 袋).
 */
public class SpinnerItem {

    private String id;
    private String name;
    private String unit;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
