/*
 * Reads an XML authorization reply into an Authorization by walking pull-parser events. It copies
 * the text of the message, sessionid, authorizationCode and isError elements, matching names
 * without regard to case, and stops after the closing response tag. Any exception is printed and
 * the partly filled object is returned.
 */
package com.welvarix.icecream.utils;

import com.welvarix.icecream.model.Authorization;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyXmlPullParser {
	
	public static String TAG = "XmlPullParser";
	

    public Authorization parseAuthorization(String xmlString){ 
    	
    	Authorization data = new Authorization();
    	
    	try {
    		
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		
    		factory.setNamespaceAware(true);
    		
    		XmlPullParser xpp = factory.newPullParser();

    		xpp.setInput( new StringReader ( xmlString ) );
    		int eventType = xpp.getEventType();
    		
    		boolean textPart = false;
    		
    		while (eventType != XmlPullParser.END_DOCUMENT) {

    			if (textPart) {
    				break;
    			}
     			switch(eventType) {
    			case XmlPullParser.START_DOCUMENT:
    				data = new Authorization();
    			    break;
    			case XmlPullParser.START_TAG:

    				String attribute = xpp.getName();
    					
    				if (attribute.equalsIgnoreCase("message")) {
    					// nextText reads the element's text and leaves the parser on its end tag,
    					// so the next() call below moves past that tag.
    					data.setMessage(xpp.nextText());
    				} else if (attribute.equalsIgnoreCase("sessionid")) {
    					data.setSessionId(xpp.nextText());
    				} else if (attribute.equalsIgnoreCase("authorizationCode")) {
    					data.setAuthorizationCode(xpp.nextText());
    				} else if (attribute.equalsIgnoreCase("isError")) {
    					// Any text other than "false", ignoring case, marks an error: "FALSE"
    					// leaves the flag unset, while "0" or an empty element sets it.
    					if (!xpp.nextText().toLowerCase().equals("false")) {
    						data.setError(true);
    					}
    				}
    			    break;
    			case XmlPullParser.END_TAG:
    				
    				attribute = xpp.getName();
    				
    				if(attribute.equalsIgnoreCase("response")) { 
    					// The flag is checked at the top of the loop after next() has run, so no
    					// later elements are read.
    					textPart = true;
    				}
    				break;
    			case XmlPullParser.TEXT:
    				break;
    			}
     			 
     			eventType = xpp.next();
    		} 

    	} catch (Exception e){ 
    		e.printStackTrace(); 
    	}
    	
    	return data; 
    }
}
