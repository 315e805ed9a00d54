/*
 * One class serves both row kinds of a grouped list. getItemType, which MultiItemEntity requires,
 * tells the adapter which layout to use. Header rows keep their products in itemList, and product
 * rows point back through groupEntity. Check and edit flags live on the rows themselves, so the
 * selection state goes wherever the row objects go.
 */
package com.entitys;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A row of the cart and of the order confirmation: a seller header (itemType 0, its products in
 * itemList) or a product (itemType 1, its header in groupEntity). Also carries a product or a
 * category to the goods screens as the "data" extra.
 */
public class CartEntity implements MultiItemEntity, Serializable {

    /**
     * Deserialization throws InvalidClassException when the stream's id differs from this one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Read by the adapter through getItemType. It is 0 until setItemType is called, so a row that
     * is never set is treated as a header.
     */
    private int itemType;
    private String sellerId;
    private String sellerName;
    private String shopId;
    private String groupName;
    private String productId;
    private String productName;
    private String content;
    private String imgUrl;
    /**
     * The price is a double, while productCount and sellCount are stored as text, so a count has
     * to be parsed as a number before it can be multiplied with the price.
     */
    private double productPrice;
    private String productCount;
    private String sellCount;
    private String unit;
    private String type;
    private String cart_id;
    /**
     * All three flags start false. Callers keep the header's groupCheck and its children's
     * childCheck in step, because nothing here links them.
     */
    private boolean groupCheck;
    private boolean groupEdit;
    private boolean childCheck;
    /**
     * groupEntity and itemList link header and product in both directions. Serializing one row
     * therefore writes its whole group, and Java serialization writes each object of that cycle
     * only once.
     */
    private CartEntity groupEntity;
    private ArrayList<CartEntity> itemList;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductCount() {
        return productCount;
    }

    public void setProductCount(String productCount) {
        this.productCount = productCount;
    }

    public String getSellCount() {
        return sellCount;
    }

    public void setSellCount(String sellCount) {
        this.sellCount = sellCount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCart_id() {
        return cart_id;
    }

    public void setCart_id(String cart_id) {
        this.cart_id = cart_id;
    }

    public boolean isGroupCheck() {
        return groupCheck;
    }

    public void setGroupCheck(boolean groupCheck) {
        this.groupCheck = groupCheck;
    }

    public boolean isGroupEdit() {
        return groupEdit;
    }

    public void setGroupEdit(boolean groupEdit) {
        this.groupEdit = groupEdit;
    }

    public boolean isChildCheck() {
        return childCheck;
    }

    public void setChildCheck(boolean childCheck) {
        this.childCheck = childCheck;
    }

    public CartEntity getGroupEntity() {
        return groupEntity;
    }

    public void setGroupEntity(CartEntity groupEntity) {
        this.groupEntity = groupEntity;
    }

    /**
     * Hands out the live list, so adding or removing rows changes the header's group directly, and
     * a header that was never given a list returns null.
     */
    public ArrayList<CartEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<CartEntity> itemList) {
        this.itemList = itemList;
    }
}
