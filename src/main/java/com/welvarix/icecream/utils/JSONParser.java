/*
 * Fills app models from JSON text. Friends and the current user come from objects with id, name,
 * birthday and picture.data.url, item lists come from a "status"/"items" envelope, and a DataModel
 * comes from the "status" field alone. Each method stores its parsed root in the shared jObject
 * field, so an instance holds only the object from its latest call. JSON errors are logged and
 * reported by a false return or an unset status, not thrown.
 */
package com.welvarix.icecream.utils;

import android.util.Log;

import com.welvarix.icecream.model.BasicItem;
import com.welvarix.icecream.model.BasicItemList;
import com.welvarix.icecream.model.DataModel;
import com.welvarix.icecream.model.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	public static String TAG = "JSONParser";

	private JSONObject jObject;

	/**
	 * Appends one User to the caller's list for each element of the top-level "data" array. It
	 * returns true when "data" is absent, adding nothing, and false on a JSON error; users added
	 * before the failing element stay in the list.
	 */
	public boolean getFriends(String jsonString, List<User> friends){
        boolean result = true; 

		try{
			jObject 				= new JSONObject(jsonString);
			
			if (jObject.has("data")) {
				
				JSONArray itemsArray = jObject.getJSONArray("data");

	            for (int i = 0; i < itemsArray.length(); i++) {
					
					User friend = new User();
					
					JSONObject itemObject = itemsArray.getJSONObject(i);
					
					String value_str = null;
					
					if (itemObject.has("id")) {
						value_str = itemObject.getString("id");
						friend.setId(value_str);
					}
					if (itemObject.has("name")) {
						value_str = itemObject.getString("name");
						friend.setName(value_str);
					}
					// setBirthday parses this text, so it must be in the month/day form that
					// setter expects.
					if (itemObject.has("birthday")) {
						value_str = itemObject.getString("birthday");
						friend.setBirthday(value_str);
					}

					// The image URL sits two levels down at picture.data.url, and each level is
					// checked before it is read.
					if (itemObject.has("picture")) {
						JSONObject pictureObject = itemObject.getJSONObject("picture");
						if (pictureObject.has("data")) {
							pictureObject = pictureObject.getJSONObject("data");
							if (pictureObject.has("url")) {
								value_str = pictureObject.getString("url");
								friend.setImageUrl(value_str);
							}
						}
					}
					friends.add(friend);
				}
			}
			
		} catch(JSONException e){        
			Log.e("JSON","Oh no :" + e.getMessage() );
			e.printStackTrace();
			result = false; 
		}
		
        return result; 
    } 
	
	/**
	 * Copies id, name, birthday and the picture URL into the given user, but only when the root
	 * has an "id"; otherwise the user is left untouched and true is returned. It returns false
	 * only on a JSON error, and fields set before the error remain.
	 */
	public boolean getCurrentUser(String jsonString, User user){ 
        boolean result = true; 

		try{
			jObject 				= new JSONObject(jsonString);
			
			if (jObject.has("id")) {
				
				String value_str = null;
				
				if (jObject.has("id")) {
					value_str = jObject.getString("id");
					user.setId(value_str);
				}
				if (jObject.has("name")) {
					value_str = jObject.getString("name");
					user.setName(value_str);
				}
				if (jObject.has("birthday")) {
					value_str = jObject.getString("birthday");
					user.setBirthday(value_str);
				}
	
				if (jObject.has("picture")) {
					JSONObject pictureObject = jObject.getJSONObject("picture");
					if (pictureObject.has("data")) {
						pictureObject = pictureObject.getJSONObject("data");
						if (pictureObject.has("url")) {
							value_str = pictureObject.getString("url");
							user.setImageUrl(value_str);
						}
					}
				}
			}
			
		} catch(JSONException e){        
			Log.e("JSON","Oh no:" + e.getMessage() );
			e.printStackTrace();
			result = false; 
		}
		
        return result; 
    }
	
    /**
     * Returns true only when "status" is "ok"; a missing status or a malformed field leads to
     * false, and items appended before it remain. totalItems and name are copied when present.
     * Each "items" element then becomes a BasicItem with an int id, a title and content, appended
     * to rssItemList.getItems().
     */
    public boolean parseRssItemList(String jsonString, BasicItemList rssItemList){ 
        DataModel resDataModel = new DataModel(); 
        try{ 
            jObject                 = new JSONObject(jsonString); 
            String statusVal        = jObject.getString("status"); 
            if(statusVal.equals("ok")){ 
                resDataModel.setStatus(true); 
                
       
                if(jObject.has("totalItems")){ 
                    int value_str = jObject.getInt("totalItems"); 
                    rssItemList.setTotalItems(value_str); 
                } 
                
                if(jObject.has("name")){ 
                    String value_str = jObject.getString("name"); 
                    rssItemList.setName(value_str); 
                } 

                if(jObject.has("items")){ 
                	JSONArray itemsArray = jObject.getJSONArray("items");
                	
                    for (int i = 0; i < itemsArray.length(); i++) { 
                        BasicItem item = new BasicItem(); 
                        
                        JSONObject itemObject = itemsArray.getJSONObject(i);
                        
                        if(itemObject.has("id")){ 
                            int value_str = itemObject.getInt("id"); 
                            item.setId(value_str); 
                        } 
                        
                        if(itemObject.has("title")){ 
                            String value_str = itemObject.getString("title"); 
                            item.setTitle(value_str); 
                        } 
                        
                        if(itemObject.has("content")){ 
                            String value_str = itemObject.getString("content"); 
                            item.setContent(value_str); 
                        } 
                        
                         rssItemList.getItems().add(item); 
                    } 
                    
                    return true; 
                } 
                
               return true; 
            }
        }
        catch(JSONException e){ 
            Log.e("JSON","Oh no:" + e.getMessage() ); 
            e.printStackTrace();    
        } 
        return false; 
    } 
    
     
    /**
     * Returns a new DataModel whose status is set true only when "status" equals "ok". For any
     * other value, a missing field or bad JSON, the model is returned without its status being
     * set.
     */
    public DataModel parseDataModel(String jsonString){ 
        DataModel resDataModel = new DataModel();   
        
        try{
        	
            jObject		= new JSONObject(jsonString);
            String statusVal  = jObject.getString("status");

            if (statusVal.equals("ok")){ 

	            resDataModel.setStatus(true);
	            
            }
        
        }
        catch(JSONException e){ 
            Log.e("JSON","Oh no:" + e.getMessage() ); 
            e.printStackTrace();    
        } 
        return resDataModel; 
    } 
}
