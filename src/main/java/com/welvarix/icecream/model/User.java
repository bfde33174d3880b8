/*
 * Models a row of the local "users" table and carries it between Android components as a
 * Parcelable. A row whose friend_id is "0" is the signed-in user, which getCurrentUser looks up. A
 * friend row stores its owner's id in friend_id, and loadFriends queries on that. save inserts
 * only when isExist finds no row with the same id and friend_id pair, so one person can appear
 * once as an owner and once under each owner. Values placed in SQL text pass through escapeSql
 * first, and setBirthday also fills the numeric day and month fields.
 */
package com.welvarix.icecream.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvarix.icecream.IceCreamApp;
import com.welvarix.icecream.database.DBAdapter;

import java.util.ArrayList;
import java.util.List;

public class  User implements Parcelable {
	
	
	public static final String TABLE = "users"; 
	
	public static final String ID = "id"; 
	public static final String NAME = "name"; 
	public static final String BIRTHDAY = "birthday"; 
	public static final String LOCATION_ID = "location_id"; 
	public static final String LOCATION_NAME = "location_name"; 
	public static final String FRIEND_ID = "friend_id"; 
	public static final String IMAGE_URL = "image_url"; 
	
	/**
	 * Rebuilds users through the Parcel constructor; newArray sizes arrays for typed parcel reads.
	 */
	public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public User createFromParcel(Parcel in) {
                    return new User(in);
                }
     
                public User[] newArray(int size) {
                    return new User[size];
                }
            };
	
	private String id;
	private String name;
	/**
	 * Day of month that setBirthday parses from the second slash-separated part of birthday; it
	 * stays 0 until a non-empty birthday is set.
	 */
	private int dateOfBirth;
	private String birthday;
	/**
	 * Month that setBirthday parses from the first slash-separated part of birthday.
	 */
	private int monthOfBirth;
	private int locationId;
	private String locationName;
	/**
	 * Id of the owning user on friend rows; the default "0" marks the signed-in user's own row.
	 */
	private String friendId;
	private String imageUrl;
	private String phone;
	private boolean addressbook;
	private boolean status;
	
	private List<User> friends;
	
    public User() {
    	
    	setFriends(new ArrayList<User>());
    	
    	// "0" is the friend_id value getCurrentUser matches, so a new User defaults to being an
    	// owner row.
    	friendId = "0";
    }
	
	/**
	 * Replaces the friends list, then reads up to 5000 rows whose friend_id equals this user's id,
	 * ordered by id descending. It returns the same list now held in friends, and the list stays
	 * empty if getRecord returns null.
	 */
	public List<User> loadFriends(IceCreamApp mIceCreamApp) {
		setFriends(new ArrayList<User>());
		
		// id must be set before this call; the query matches the rows that save stored with this
		// user as owner.
		String where = User.FRIEND_ID + " = '" + escapeSql(id) + "'";
		
		String limit = "5000";
		String orderBy = User.ID + " DESC ";
		
		Cursor c = mIceCreamApp.getDbAdapter().getRecord(User.TABLE, where, orderBy, limit, null);
		if (c!=null) {

			int userIdIdx = c.getColumnIndex(User.ID);
			int userNameIdx = c.getColumnIndex(User.NAME);
			int userBirthdayIdx = c.getColumnIndex(User.BIRTHDAY);
			int userFriendIdIdx = c.getColumnIndex(User.FRIEND_ID);
			int userImageUrlIdx = c.getColumnIndex(User.IMAGE_URL);
			
			while (c.moveToNext()) {
				
				User user = new User();
				user.setId(c.getString(userIdIdx));
				user.setName(c.getString(userNameIdx));
				// setBirthday also derives the day and month from the stored text.
				user.setBirthday(c.getString(userBirthdayIdx));
				user.setFriendId(c.getString(userFriendIdIdx));
				user.setImageUrl(c.getString(userImageUrlIdx));
				
				friends.add(user);
			}
    		c.close();
    	}
		
		return friends;
	}

	/**
	 * Linear search that compares each element's id, not its friendId, with the argument. It
	 * returns the first match, or null when nothing matches or the list is empty.
	 */
	public static User findByFriendId(String friendId, List<User> friends) {
		User user = null;
		for(int i=0; i<friends.size(); i++) {
			if (friends.get(i).getId().equals(friendId)) {
				user = friends.get(i);
				break;
			}
		}
		return user;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getDateOfBirth() {
		return dateOfBirth;
	}
	
	public void setDateOfBirth(int dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * Expects "month/day..." text with at least two parts: "07/25/1990" sets monthOfBirth to 7 and
	 * dateOfBirth to 25. Null or empty text is stored as is and leaves both numbers unchanged.
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
		if (birthday!=null && birthday.length()> 0) {
			String[] dateParts = this.birthday.split("/");
			setDateOfBirth(new Integer(dateParts[1]));
			setMonthOfBirth(new Integer(dateParts[0]));
		}
	}
	
	public int getMonthOfBirth() {
		return monthOfBirth;
	}

	public void setMonthOfBirth(int monthOfBirth) {
		this.monthOfBirth = monthOfBirth;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	
	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Inserts the five table columns only when no row with this id and friendId exists. It returns
	 * false for a duplicate or when add returns zero or less, and true once add reports a positive
	 * result.
	 */
	public boolean save(DBAdapter mDbAdapter) {
		
		boolean ok = false;
		
		if (!isExist(mDbAdapter, id, friendId)) {
			
    		ContentValues cValues = new ContentValues();
    		
    		cValues.put(User.ID, id); 
    		cValues.put(User.NAME, name); 
    		cValues.put(User.BIRTHDAY, birthday);
    		cValues.put(User.FRIEND_ID, friendId);
    		cValues.put(User.IMAGE_URL, imageUrl);
    		
    		long result = mDbAdapter.add(User.TABLE, cValues);

    		if (result>0){
	    		ok = true;
    		}
		}
		
		return ok;
	}
	
    /**
     * Looks for a row matching both userId and friendId, requesting only the id column with limit
     * 1; the cursor is closed on both branches.
     */
    public boolean isExist(DBAdapter mDbAdapter, String userId, String friendId) {
    	
    	boolean exist = false;
        
        String where = User.ID + " = '" + escapeSql(userId) + "' and " + User.FRIEND_ID + " = '" + escapeSql(friendId) + "'";
        
        String limit = "1";
        
        String[] colums = new String[] {User.ID};
        
		Cursor c = mDbAdapter.getRecord(User.TABLE, where, null, limit, colums);

		if (c!=null && c.moveToFirst()) {
			c.close();
			exist = true;
        } else {
        	if (c!=null) {
				c.close();
        	}
        	exist = false;
        }
        return exist;
	    
    }
    
    // Doubles single quotes so a value can be embedded in a quoted SQL literal.
    private static String escapeSql(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
	/**
	 * Returns the owner row (friend_id '0') for userId, or null when there is none or getRecord
	 * returns null. The loop reads at most the first row.
	 */
	public static User getCurrentUser(IceCreamApp mIceCreamApp, String userId) {
		
		User user = null;
		
		String where = User.ID + " = '" + escapeSql(userId) + "' and " + User.FRIEND_ID + " = '0' ";
		
		String limit = "1";
		String orderBy = User.ID + " DESC ";
		
		Cursor c = mIceCreamApp.getDbAdapter().getRecord(User.TABLE, where, orderBy, limit, null);
		if (c != null) {

			int userIdIdx = c.getColumnIndex(User.ID);
			int userNameIdx = c.getColumnIndex(User.NAME);
			int userBirthdayIdx = c.getColumnIndex(User.BIRTHDAY);
			int userFriendIdIdx = c.getColumnIndex(User.FRIEND_ID);
			int userImageUrlIdx = c.getColumnIndex(User.IMAGE_URL);
			
			while (c.moveToNext()) {
				user = new User();
				user.setId(c.getString(userIdIdx));
				user.setName(c.getString(userNameIdx));
				user.setBirthday(c.getString(userBirthdayIdx));
				user.setFriendId(c.getString(userFriendIdIdx));
				user.setImageUrl(c.getString(userImageUrlIdx));
				
				break;
			}
    		c.close();
    	}
		return user;
	}

	public List<User> getFriends() {
		return friends;
	}

	public void setFriends(List<User> friends) {
		this.friends = friends;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(birthday);
		dest.writeString(friendId);
		dest.writeString(imageUrl);
		dest.writeString(phone);
		dest.writeByte((byte) (addressbook ? 1 : 0));
	}
	
    /**
     * Reads the values in writeToParcel's order. birthday is assigned directly, so dateOfBirth and
     * monthOfBirth are not derived from it here.
     */
    public User(Parcel in) {
		
    	this.id = in.readString();
    	this.name = in.readString();
    	this.birthday = in.readString();
    	this.friendId = in.readString();
    	this.imageUrl = in.readString();
    	this.phone = in.readString();
    	this.addressbook = in.readByte() == 1;
	}
	
	public boolean isAddressbook() {
		return addressbook;
	}

	public void setAddressbook(boolean addressbook) {
		this.addressbook = addressbook;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
