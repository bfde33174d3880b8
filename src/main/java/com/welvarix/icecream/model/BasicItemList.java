/*
 * Holds a named list of items with display settings, and can fill its items from JSON cached in
 * the items table. getItem finds the row whose id is the MD5 of a feed URL, the same key
 * DataModel.setDataUrl derives, and hands that row's data column to JSONParser, which writes the
 * parsed items into this object.
 */
package com.welvarix.icecream.model;

import android.database.Cursor;
import android.util.Log;

import com.welvarix.icecream.database.DBAdapter;
import com.welvarix.icecream.utils.JSONParser;
import com.welvarix.icecream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BasicItemList {
    private int id;
    private String name;
    private String icon;
    private String type;
    private String imageHost;
    private String backgroundDirectoryPath;
    private String backgroundFilename;
    private int totalItems;
    private List<BasicItem> items;

    public BasicItemList(){
        // Starts with an empty mutable list so getItems never returns null before loading.
        setItems(new ArrayList<BasicItem>());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageHost() {
        return imageHost;
    }

    public void setImageHost(String imageHost) {
        this.imageHost = imageHost;
    }

    public String getBackgroundDirectoryPath() {
        return backgroundDirectoryPath;
    }

    public void setBackgroundDirectoryPath(String backgroundDirectoryPath) {
        this.backgroundDirectoryPath = backgroundDirectoryPath;
    }

    public String getBackgroundFilename() {
        return backgroundFilename;
    }

    public void setBackgroundFilename(String backgroundFilename) {
        this.backgroundFilename = backgroundFilename;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public List<BasicItem> getItems() {
        return items;
    }

    public void setItems(List<BasicItem> items) {
        this.items = items;
    }

    /**
     * Returns true only when a row was found and parsed; a null cursor or no matching row returns
     * false and leaves the items untouched.
     */
    public boolean getItem(String url,DBAdapter dbAdapter){
        String hashId = Utils.MD5(url);
        // A URL hashing to h gives the condition id = 'h'; the limit of 1 keeps at most one row.
        String condition = "id = '" + hashId + "'";
        String limit = "1";
        Cursor cursor = dbAdapter.getRecord(DataModel.DATA_MODEL_TABLE, condition, null, limit, null);
        DataModel dataModel = new DataModel();
        if(cursor!=null) {
            int dataIndex = cursor.getColumnIndex(DataModel.ITEM_DATA);
            // Each row read replaces the model and marks it found; without a row the default model
            // stays unfound, which leads to the false return.
            while (cursor.moveToNext()) {
                dataModel = new DataModel();
                dataModel.setData(cursor.getString(dataIndex));
                dataModel.setStatus(true);
            }
            cursor.close();
        }else
            Log.e("TAG","not found : ");
        if(dataModel.isStatus()) {
            JSONParser parser = new JSONParser();
            parser.parseRssItemList(dataModel.getData(), this);
            return true;
        }
        return false;
    }
}
