/*
 * Holds nine text fields with plain getters and setters and no checks. Every field stays null
 * until it is set.
 */
package com.entitys;

import java.io.Serializable;

/**
 * A delivery address of the user (address list, default address, order and gift screens).
 * Passed between screens as the "data" extra.
 */
public class AddressEntity implements Serializable {

    /**
     * Deserialization throws InvalidClassException when the stream's id differs from this one.
     * Keeping the id fixed lets later added fields stay readable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String recipients;
    private String iphone;
    private String addr;
    private String area;
    private String addrDetail;
    private String addrStatus;
    private String provinceID;
    private String pianQuID;

    public String getId() {
        return id;
    }

    /**
     * Each setter stores the value exactly as given, with no trimming and no null check, so blank
     * or null values reach the screens unchanged.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getIphone() {
        return iphone;
    }

    public void setIphone(String iphone) {
        this.iphone = iphone;
    }

    /**
     * addr, area and addrDetail are kept separately, so each screen chooses which of them to join
     * for display.
     */
    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAddrDetail() {
        return addrDetail;
    }

    public void setAddrDetail(String addrDetail) {
        this.addrDetail = addrDetail;
    }

    public String getAddrStatus() {
        return addrStatus;
    }

    public void setAddrStatus(String addrStatus) {
        this.addrStatus = addrStatus;
    }

    public String getProvinceID() {
        return provinceID;
    }

    public void setProvinceID(String provinceID) {
        this.provinceID = provinceID;
    }

    public String getPianQuID() {
        return pianQuID;
    }

    public void setPianQuID(String pianQuID) {
        this.pianQuID = pianQuID;
    }
}
