package com.entitys;

/**
 * A region (province, city, district or area) offered in the region pickers.
 */
public class AreaEntitys {

    private String id;
    private String name;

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

    /** The pickers show an item by its text form, which is the region name. */
    @Override
    public String toString() {
        return name;
    }
}
