/*
 * Holds a question, its answer, dates and two image lists as plain fields that are moved by
 * getters and setters. The entity is sent whole through Java serialization, so every field type
 * has to be Serializable.
 */
package com.entitys;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A question the user sent to a dealer, with the images and the answer.
 * Passed to the detail screen as the "data" extra.
 */
public class AdviceEntity implements Serializable {

    /**
     * Deserialization throws InvalidClassException when the stream's id differs from this one.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    private String phone;
    private String companyID;
    private String companyName;
    /**
     * Declared as ArrayList, which is Serializable, so any list set here can be written out with
     * the entity.
     */
    private ArrayList<String> oldImgList;
    private String date;
    /**
     * A primitive, so it reads 0 before it is set rather than null.
     */
    private int status;
    private ArrayList<String> newImgList;
    private String answerContent;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it also change this entity.
     */
    public ArrayList<String> getOldImgList() {
        return oldImgList;
    }

    public void setOldImgList(ArrayList<String> oldImgList) {
        this.oldImgList = oldImgList;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Like getOldImgList, this hands out the live list and not a copy.
     */
    public ArrayList<String> getNewImgList() {
        return newImgList;
    }

    public void setNewImgList(ArrayList<String> newImgList) {
        this.newImgList = newImgList;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }
}
