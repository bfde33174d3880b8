/*
 * Carries the result of a coupon request: the coupon's code, name, link, value and value text, its
 * validity window, and a status code and text, all as strings. It implements Parcelable so it can
 * travel in intents or bundles, writing and reading its nine fields in one fixed order.
 */
package com.welvarix.icecream.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponResult implements Parcelable {
    private String couponCode;
    private String couponName;
    private String couponWapLink;
    private String couponValue;
    private String couponValueText;
    private String validFrom;
    private String validTo;
    private String statusCode;
    private String statusText;

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCouponWapLink() {
        return couponWapLink;
    }

    public void setCouponWapLink(String couponWapLink) {
        this.couponWapLink = couponWapLink;
    }

    public String getCouponName() {
        return couponName;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public String getCouponValueText() {
        return couponValueText;
    }

    public void setCouponValueText(String couponValueText) {
        this.couponValueText = couponValueText;
    }

    public String getCouponValue() {
        return couponValue;
    }

    public void setCouponValue(String couponValue) {
        this.couponValue = couponValue;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; reordering or adding a field
        // on only one side shifts every later read.
        dest.writeString(couponCode);
        dest.writeString(couponName);
        dest.writeString(couponWapLink);
        dest.writeString(couponValue);
        dest.writeString(couponValueText);
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeString(statusCode);
        dest.writeString(statusText);
    }

    /**
     * Android finds this static field by name to rebuild instances from a parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public CouponResult createFromParcel(Parcel in) {
                    return new CouponResult(in);
                }

                public CouponResult[] newArray(int size) {
                    return new CouponResult[size];
                }

            };

    /**
     * Reads in the same order writeToParcel writes, so each readString lands in its field; a null
     * string round-trips as null.
     */
    public CouponResult(Parcel in) {
        couponCode = in.readString();
        couponName = in.readString();
        couponWapLink = in.readString();
        couponValue = in.readString();
        couponValueText = in.readString();
        validFrom = in.readString();
        validTo = in.readString();
        statusCode = in.readString();
        statusText = in.readString();
    }

    /**
     * Leaves every field null for callers that fill it through the setters.
     */
    public CouponResult() {
    }
}
