/*
 * Serializable holder for one product line of a customer order, with every value, including count
 * and prices, kept as a String behind a plain getter and setter.
 */
package com.entitys;

import java.io.Serializable;

/**
 * One product line of a customer order (weight, prices and unit as the server sends them).
 * Returned by the add-order screen as the "data" extra.
 */
public class OrderItem implements Serializable {

    /**
     * Fixed at 1, so a stream still reads back after a compatible field change.
     */
    private static final long serialVersionUID = 1L;

    private String ordItemId;
    private String ordDetailId;
    private String shopName;
    private String productName;
    /**
     * Text, not a number: arithmetic needs a parse first, and Double.parseDouble on empty or
     * non-numeric text throws NumberFormatException.
     */
    private String productCount;
    private String singlePrice;
    /**
     * Stored as given; nothing here recomputes it from singlePrice and productCount, so the two
     * can disagree if only one is changed.
     */
    private String totalPrice;
    private String unit;

    public String getOrdItemId() {
        return ordItemId;
    }

    public void setOrdItemId(String ordItemId) {
        this.ordItemId = ordItemId;
    }

    public String getOrdDetailId() {
        return ordDetailId;
    }

    public void setOrdDetailId(String ordDetailId) {
        this.ordDetailId = ordDetailId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductCount() {
        return productCount;
    }

    public void setProductCount(String productCount) {
        this.productCount = productCount;
    }

    public String getSinglePrice() {
        return singlePrice;
    }

    public void setSinglePrice(String singlePrice) {
        this.singlePrice = singlePrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
