/*
 * Represents one cached record of the items table: a JSON payload stored under an id derived from
 * its source URL, with view type, data type and parent id. setDataUrl keeps the id equal to the
 * MD5 of the URL, so saving and looking up by URL meet on the same row. saveItem inserts a new row
 * or updates only the data of an existing one. The model travels in intents via Parcelable, and
 * status marks whether its data was obtained.
 */
package com.welvarix.icecream.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.welvarix.icecream.database.DBAdapter;
import com.welvarix.icecream.utils.Utils;

public class DataModel implements Parcelable {
    /**
     * Table and column names are shared with BasicItemList, which reads the data column by name.
     */
    public static final String DATA_MODEL_TABLE = "items";
    public static final String ITEM_ID = "id";
    public static final String ITEM_PARENT_ID = "parent_id";
    public static final String ITEM_VIEW_TYPE = "view_type";
    public static final String ITEM_DATA_TYPE = "data_type";
    public static final String ITEM_DATA_URL = "data_url";
    public static final String ITEM_DATA = "data";

    private String id;
    private String dataUrl;
    private String data;
    private String dataType;
    private String parentId;
    private String viewType;
    /**
     * Neither status nor dbAdapter is written to the parcel, so after unparceling they are false
     * and null.
     */
    private boolean status;
    private DBAdapter dbAdapter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String data_type) {
        this.dataType = data_type;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parent_id) {
        this.parentId = parent_id;
    }

    /**
     * Returns true only after inserting a new row; updating an existing row returns false, and the
     * update changes only the data column, so view type, data type and parent id keep their first
     * saved values.
     */
    public boolean saveItem(DBAdapter dbAdapter) {
        boolean saved = false;
        String condition = ITEM_ID + " = '" + this.id + "'";
        Log.e("DB", "Saving data from the database for id: " + this.id);
        if (!isDataModelExist(dbAdapter)) {
            ContentValues cValues = new ContentValues();
            cValues.put(ITEM_ID, id);
            cValues.put(ITEM_PARENT_ID, parentId);
            cValues.put(ITEM_VIEW_TYPE, viewType);
            cValues.put(ITEM_DATA_TYPE, dataType);
            cValues.put(ITEM_DATA, data);
            // add returns the new row id; any value above 0 counts as saved.
            long addId = dbAdapter.add(DATA_MODEL_TABLE, cValues);
            if (addId > 0)
                saved = true;
        } else {
            ContentValues cValues = new ContentValues();
            cValues.put(ITEM_DATA, data);
            dbAdapter.update(DATA_MODEL_TABLE, cValues, condition, null);
        }
        return saved;
    }

    /**
     * True when a row with this id exists; the cursor is closed on every path.
     */
    public boolean isDataModelExist(DBAdapter dbAdapter) {
        String condition = ITEM_ID + " = '" + this.id + "'";
        String limit = "1";
        Cursor cursor = dbAdapter.getRecord(DataModel.DATA_MODEL_TABLE, condition, null, limit, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            if (cursor != null)
                cursor.close();
            return false;
        }
    }

    public DBAdapter getDbAdapter() {
        return dbAdapter;
    }

    public void setDbAdapter(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String view_type) {
        this.viewType = view_type;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, parent id, view type, data type, URL, data.
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(viewType);
        dest.writeString(dataType);
        dest.writeString(dataUrl);
        dest.writeString(data);
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public DataModel createFromParcel(Parcel in) {
                    return new DataModel(in);
                }

                public DataModel[] newArray(int size) {
                    return new DataModel[size];
                }

            };

    public DataModel(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        viewType = in.readString();
        dataType = in.readString();
        // The id is taken as written rather than recomputed from the URL.
        dataUrl = in.readString();
        data = in.readString();
    }


    public DataModel() {
    }

    public String getDataUrl() {
        return dataUrl;
    }

    /**
     * Setting a URL u sets the id to Utils.MD5(u), so two models with the same URL share one row.
     */
    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
        this.id = Utils.MD5(dataUrl);

    }
}
