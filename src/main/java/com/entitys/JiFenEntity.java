package com.entitys;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A gift in the points shop; the wrapper of a page holds the user's points total and the
 * gifts in itemList. Passed to the detail screen as the "data" extra.
 */
public class JiFenEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String proId;
    private String proName;
    private String proImg;
    private int proIntegral;
    private double totalCount;
    private ArrayList<JiFenEntity> itemList;

    public String getProId() {
        return proId;
    }

    public void setProId(String proId) {
        this.proId = proId;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getProImg() {
        return proImg;
    }

    public void setProImg(String proImg) {
        this.proImg = proImg;
    }

    public int getProIntegral() {
        return proIntegral;
    }

    public void setProIntegral(int proIntegral) {
        this.proIntegral = proIntegral;
    }

    public double getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(double totalCount) {
        this.totalCount = totalCount;
    }

    public ArrayList<JiFenEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<JiFenEntity> itemList) {
        this.itemList = itemList;
    }
}
