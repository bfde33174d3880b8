/*
 * Records which coupon was sent to which friend, with its image, in the history table. loadHistory
 * reads the rows newest first into History objects, and save inserts one row per call from the
 * three text fields.
 */
package com.welvarix.icecream.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvarix.icecream.IceCreamApp;
import com.welvarix.icecream.database.DBAdapter;

import java.util.ArrayList;
import java.util.List;

public class History {
    public static final String TABLE = "history";
    public static final String ID = "id";
    public static final String FRIEND_NAME = "friend_name";
    public static final String COUPON_NAME = "coupon_name";
    public static final String COUPON_IMAGE = "coupon_image";


    private int id;
    private String friendName;
    private String couponName;
    private String couponImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getCouponName() {
        return couponName;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public String getCouponImage() {
        return couponImage;
    }

    public void setCouponImage(String couponImage) {
        this.couponImage = couponImage;
    }

    /**
     * Returns an empty list when the cursor is null; rows come ordered by id descending, at most
     * 5000 of them.
     */
    public static List<History> loadHistory(IceCreamApp iceCreamApp) {
        List<History> histories = new ArrayList<History>();
        String condition = "";
        String limit = "5000";
        Cursor cursor = iceCreamApp.getDbAdapter().getRecord(TABLE, condition, "id DESC", limit, null);
        if (cursor != null) {
            // Column indexes are looked up once before the loop rather than once per row.
            int fNameColumn = cursor.getColumnIndex(FRIEND_NAME);
            int cNameColumn = cursor.getColumnIndex(COUPON_NAME);
            int couponImageColumn = cursor.getColumnIndex(COUPON_IMAGE);
            while (cursor.moveToNext()) {
                History history = new History();
                history.setFriendName(cursor.getString(fNameColumn));
                history.setCouponName(cursor.getString(cNameColumn));
                history.setCouponImage(cursor.getString(couponImageColumn));
                histories.add(history);
            }
            cursor.close();
        }
        return histories;
    }

    /**
     * Puts only the three text fields and leaves the id out; nothing checks for an existing entry
     * first, and true means add reported a row id above 0.
     */
    public boolean save(DBAdapter dbAdapter){
        ContentValues cValues = new ContentValues();
        cValues.put(FRIEND_NAME, friendName);
        cValues.put(COUPON_NAME, couponName);
        cValues.put(COUPON_IMAGE, couponImage);

        long addId = dbAdapter.add(TABLE, cValues);
        if (addId > 0)
            return true;
        return false;
    }

}
