/*
 * Holds one category's id and name plus its list of SpinnerItem entries, each set through a plain
 * setter.
 */
package com.entitys;

import java.util.ArrayList;

/**
 * A feed category of the add-order screen with its products.
 */
public class SpinnerEntity {

    private String id;
    private String name;
    /**
     * Null until setItemList runs; the getter hands out the same list object, so changes a caller
     * makes to it show here.
     */
    private ArrayList<SpinnerItem> itemList;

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

    public ArrayList<SpinnerItem> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<SpinnerItem> itemList) {
        this.itemList = itemList;
    }
}
