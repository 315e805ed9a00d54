/*
 * Serializable data holder for one customer order: ids, a numeric status and delivery contact
 * fields, each reached through a plain getter and setter with no checks, so an instance can travel
 * inside an Intent extra and be read back field for field.
 */
package com.entitys;

import java.io.Serializable;

/**
 * A sales order of the dealer's customer, one row of the customer order lists.
 * Passed to the detail screen as the "data" extra.
 */
public class CusOrderEntity implements Serializable {

    /**
     * Fixed at 1, so a stream written before a compatible field change still reads back instead of
     * failing with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String orderID;
    private String orderNum;
    /**
     * Zero when never set.
     */
    private int status;
    private String deliverName;
    private String phone;
    private String address;
    /**
     * Kept as text as received; nothing here parses or validates it.
     */
    private String time;
    private String ordShippId;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeliverName() {
        return deliverName;
    }

    public void setDeliverName(String deliverName) {
        this.deliverName = deliverName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOrdShippId() {
        return ordShippId;
    }

    public void setOrdShippId(String ordShippId) {
        this.ordShippId = ordShippId;
    }
}
