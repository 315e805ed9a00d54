/*
 * One class serves three kinds of list row, told apart by the int type that getItemType hands to
 * the multi-type list adapter. Head, product and foot rows each use only some of the fields and
 * leave the rest unset. A head links down to its product rows through itemList, and each product
 * links back up through headerEntity, so the rows form a small object graph rather than
 * independent records. Prices appear both as text (totalPrice, payPrice) and as a double (price),
 * and counts are text.
 */
package com.entitys;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.io.Serializable;
import java.util.List;

/**
 * A row of the order lists: the head of an order (type 1, its products in itemList), a product
 * (type 2, its head in headerEntity) or the foot (type 3). The row type is the item type of the
 * list. A head is passed to the order detail screen as the "data" extra.
 */
public class OrderEntity implements MultiItemEntity, Serializable {

    /**
     * Fixed at 1 so compatible field changes do not break reading a serialized row.
     */
    private static final long serialVersionUID = 1L;

    private int type;
    private String orderID;
    private String number;
    private int bottomType;
    private String totalPrice;
    private String payPrice;
    /**
     * Stored as given, with no check against the current time here.
     */
    private long expireTime;
    private String sellerID;
    private String sellerName;
    private String shopID;
    private String shopName;
    /**
     * Declared as List, but serialization needs the actual list object to be Serializable too; an
     * ArrayList works, while a non-serializable List fails with NotSerializableException when the
     * head is written.
     */
    private List<OrderEntity> itemList;
    private String productID;
    private String title;
    private String content;
    private String imgUrl;
    private double price;
    private String count;
    private String sellCount;
    private String siLiaoType;
    private String unit;
    /**
     * Points back at the head whose itemList contains this row. Java serialization writes a shared
     * object once and uses a back reference after that, so the head-to-product-to-head cycle
     * serializes without looping. Serializing one product also carries its head and all its
     * siblings.
     */
    private OrderEntity headerEntity;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getBottomType() {
        return bottomType;
    }

    public void setBottomType(int bottomType) {
        this.bottomType = bottomType;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(String payPrice) {
        this.payPrice = payPrice;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getSellerID() {
        return sellerID;
    }

    public void setSellerID(String sellerID) {
        this.sellerID = sellerID;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getShopID() {
        return shopID;
    }

    public void setShopID(String shopID) {
        this.shopID = shopID;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public List<OrderEntity> getItemList() {
        return itemList;
    }

    public void setItemList(List<OrderEntity> itemList) {
        this.itemList = itemList;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getSellCount() {
        return sellCount;
    }

    public void setSellCount(String sellCount) {
        this.sellCount = sellCount;
    }

    public String getSiLiaoType() {
        return siLiaoType;
    }

    public void setSiLiaoType(String siLiaoType) {
        this.siLiaoType = siLiaoType;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public OrderEntity getHeaderEntity() {
        return headerEntity;
    }

    public void setHeaderEntity(OrderEntity headerEntity) {
        this.headerEntity = headerEntity;
    }

    /**
     * Returns type unchanged, so the row layout the adapter picks follows setType; a row never
     * given a type reports 0.
     */
    @Override
    public int getItemType() {
        return type;
    }
}
