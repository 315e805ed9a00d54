/*
 * Parcelable bank card record. writeToParcel writes six strings and two ints in one order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. Setters fill a
 * card and getters read it on the receiving screen.
 */
package com.entitys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bank card the user bound: a payment card (bindType 1) or a withdrawal card (bindType 2).
 * Passed to the unbind and cash-out screens as a Parcelable "data" extra.
 */
public class CardEntity implements Parcelable {

    private String bankId;
    private String bankName;
    private String bindCardId;
    private String cardNo;
    private int dcFlag;
    private String stats;
    /**
     * Primitive int, so a card that was never given a bindType carries 0, which is neither 1 nor
     * 2.
     */
    private int bindType;
    private String type;

    /**
     * Android finds this public static field by name to rebuild cards from a Parcel. newArray only
     * allocates an array of nulls.
     */
    public static final Creator<CardEntity> CREATOR = new Creator<CardEntity>() {
        @Override
        public CardEntity createFromParcel(Parcel in) {
            return new CardEntity(in);
        }

        @Override
        public CardEntity[] newArray(int size) {
            return new CardEntity[size];
        }
    };

    public CardEntity() {
    }

    /**
     * Each read must match the type and position of the write. If dcFlag moved in only one method,
     * an int would be read where a string was written, and every later field would be shifted.
     */
    protected CardEntity(Parcel in) {
        // writeString and readString carry a null string through unchanged, so unset text fields
        // arrive as null.
        bankId = in.readString();
        bankName = in.readString();
        bindCardId = in.readString();
        cardNo = in.readString();
        dcFlag = in.readInt();
        stats = in.readString();
        bindType = in.readInt();
        type = in.readString();
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankId);
        dest.writeString(bankName);
        dest.writeString(bindCardId);
        dest.writeString(cardNo);
        dest.writeInt(dcFlag);
        dest.writeString(stats);
        dest.writeInt(bindType);
        dest.writeString(type);
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBindCardId() {
        return bindCardId;
    }

    public void setBindCardId(String bindCardId) {
        this.bindCardId = bindCardId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setDcFlag(int dcFlag) {
        this.dcFlag = dcFlag;
    }

    public void setStats(String stats) {
        this.stats = stats;
    }

    public int getBindType() {
        return bindType;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
