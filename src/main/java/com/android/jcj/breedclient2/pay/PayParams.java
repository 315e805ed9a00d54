/*
 * Carries six text fields of a payment request through a Parcel. writeToParcel writes them in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Callers fill an instance with the setters before it goes into an Intent and read it with
 * the getters on the other side.
 */
package com.android.jcj.breedclient2.pay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields of a quick-pay page request (from bk_personal_user or ptzgjx_app_npay), handed to
 * PayWebActivity as the "data" extra.
 */
public class PayParams implements Parcelable {
    private String cmdId;
    private String merCustId;
    private String url;
    private String version;
    private String signParams;
    private String params;

    public PayParams() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. If a field is added or
     * moved in only one of the two methods, every later field gets its neighbour's value.
     */
    protected PayParams(Parcel in) {
        cmdId = in.readString();
        merCustId = in.readString();
        url = in.readString();
        version = in.readString();
        signParams = in.readString();
        params = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cmdId);
        dest.writeString(merCustId);
        dest.writeString(url);
        dest.writeString(version);
        dest.writeString(signParams);
        dest.writeString(params);
    }

    @Override
    public int describeContents() {
        // None of the fields holds a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this public static field by name to rebuild instances. newArray only allocates
     * an array of nulls.
     */
    public static final Creator<PayParams> CREATOR = new Creator<PayParams>() {
        @Override
        public PayParams createFromParcel(Parcel in) {
            return new PayParams(in);
        }

        @Override
        public PayParams[] newArray(int size) {
            return new PayParams[size];
        }
    };

    public String getCmdId() {
        return cmdId;
    }

    public void setCmdId(String cmdId) {
        this.cmdId = cmdId;
    }

    public String getMerCustId() {
        return merCustId;
    }

    public void setMerCustId(String merCustId) {
        this.merCustId = merCustId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSignParams() {
        return signParams;
    }

    public void setSignParams(String signParams) {
        this.signParams = signParams;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
