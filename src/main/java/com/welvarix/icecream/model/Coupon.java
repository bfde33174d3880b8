/*
 * Carries one coupon between screens as a Parcelable. writeToParcel flattens every field into a
 * Parcel, the Parcel constructor reads them back in the same order, and CREATOR is the hook
 * Android uses to rebuild instances. Most fields have setters only; the getters expose the id,
 * name, value, value text, image URL and the live stores list.
 */
package com.welvarix.icecream.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A coupon on offer, as the coupon service lists it. The stores list is never null.
 */
public class Coupon implements Parcelable {
    private int couponId;
    private String name;
    private String value;
    private String valueText;
    private String validTo;
    private String validFrom;
    private String imageUrl;
    private String category;
    private String internalValue;
    private int maxNrOfCoupons;
    private int generatedCoupons;
    private int redeemedCoupons;
    private int statusCode;
    private String statusText;
    /**
     * Initialised at the declaration so both constructors start with an empty list; getStores
     * hands out this same list, so callers such as the tests add stores straight into it, and
     * readStringList fills it in place.
     */
    private List<String> stores = new ArrayList<String>();

    public int getCouponId() {
        return couponId;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setInternalValue(String internalValue) {
        this.internalValue = internalValue;
    }

    public void setMaxNrOfCoupons(int maxNrOfCoupons) {
        this.maxNrOfCoupons = maxNrOfCoupons;
    }

    public void setGeneratedCoupons(int generatedCoupons) {
        this.generatedCoupons = generatedCoupons;
    }

    public void setRedeemedCoupons(int redeemedCoupons) {
        this.redeemedCoupons = redeemedCoupons;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public List<String> getStores() {
        return stores;
    }

    /**
     * No file descriptors or other special objects are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ints and strings are mixed in a fixed order; reading a type other than the one written
        // at a position would misread every later field, so a new field must go at the same
        // position here and in the Parcel constructor.
        dest.writeInt(couponId);
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(valueText);
        dest.writeString(validTo);
        dest.writeString(validFrom);
        dest.writeString(imageUrl);
        dest.writeString(category);
        dest.writeString(internalValue);
        dest.writeInt(maxNrOfCoupons);
        dest.writeInt(generatedCoupons);
        dest.writeInt(redeemedCoupons);
        dest.writeInt(statusCode);
        dest.writeString(statusText);
        // The field is never reassigned to null, so a list is always written, possibly empty.
        dest.writeStringList(stores);
    }

    /**
     * Android finds this public static field by its name CREATOR when rebuilding a Coupon, for
     * example from getParcelableExtra("coupon") in the tests.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public Coupon createFromParcel(Parcel in) {
                    return new Coupon(in);
                }

                public Coupon[] newArray(int size) {
                    return new Coupon[size];
                }
            };

    /**
     * Mirrors writeToParcel: one int, eight strings, four ints, one string, then the stores list.
     * A coupon written with id 11 and stores Stockholm and Gothenburg comes back with id 11 and
     * both stores in that order.
     */
    public Coupon(Parcel in) {
        couponId = in.readInt();
        name = in.readString();
        value = in.readString();
        valueText = in.readString();
        validTo = in.readString();
        validFrom = in.readString();
        imageUrl = in.readString();
        category = in.readString();
        internalValue = in.readString();
        maxNrOfCoupons = in.readInt();
        generatedCoupons = in.readInt();
        redeemedCoupons = in.readInt();
        statusCode = in.readInt();
        statusText = in.readString();
        in.readStringList(stores);
    }

    /**
     * Used when a coupon is built field by field through the setters, as the tests do.
     */
    public Coupon() {
    }
}
