/*
 * Static helpers for text and size formatting, reading HTTP bodies and streams, an MD5 hex digest
 * and adding fixed query parameters to URLs. It also holds an abstract AsyncTask that downloads a
 * URL's text off the main thread.
 */
package com.welvarix.icecream.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;

public class Utils {
	
	
	/**
	 * Titles longer than 11 characters are cut to their first 10: a 12-character title becomes 10
	 * characters, while an 11-character one is kept whole.
	 */
	public static String getTileTitle(String title) {
    	
    	if (title.length() > 11) {
    		title = title.substring(0, 10);
    	}
    	return title;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
	 * 0.5, so 5 px.
	 */
	public static int dipToPixels(Context mContext, int dip) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Converts dp to px
		int valuePx = (int) (dip * scale + 0.5f);
		
		return valuePx;
	}
	
    /**
     * Joins the body's lines, decoded as UTF-8, with the line breaks dropped. On a read error it
     * returns whatever was read so far, and the reader is closed in both cases.
     */
    public static String getResponse(HttpEntity responseEntity) {
    	
    	String response = "";
        
    	BufferedReader reader = null;
        
    	String line = null;
        
    	try {
    		
    		reader = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "utf-8"));
	
    		line = reader.readLine();
    		
			while (line != null) {
				response+=line;
		        line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    	return response;
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Errors are swallowed, and neither stream
     * is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try {
            byte bytes[]=new byte[1024];
            while(true) {
                int count = is.read(bytes, 0, bytes.length);
                if(count==-1)
                	break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
 
    /**
     * Converts the bytes array to Hex string. 
     * 
     * @param data the bytes array
     * 
     * @return String the result string in Hex
     */
    private static String convertToHex(final byte[] data) {
    	
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < data.length; i++) {
        	
            // The mask removes sign extension: byte 0xFF becomes int -1, -1 >>> 4 is 0x0FFFFFFF,
            // and & 0x0F leaves 15, written as 'f'. The loop runs twice, high nibble then low, so
            // 0x3F yields "3f".
            int halbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            
            do {
                if ((0 <= halbyte) && (halbyte <= 9)) {
                    buf.append((char) ('0' + halbyte));
                }
                else {
                	buf.append((char) ('a' + (halbyte - 10)));
                }
                halbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
	
	public static String MD5(String txt) {
		
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // ISO-8859-1 uses one byte per character, so txt.length() equals the encoded byte
            // count. The result is 32 lowercase hex characters, or null if the algorithm or
            // charset is unavailable.
            md.update(txt.getBytes("iso-8859-1"), 0, txt.length());
            byte[] md5hash = md.digest();
            return convertToHex(md5hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Adds nh=1&nf=1 with "&" when a "?" appears after the first character, and with "?"
	 * otherwise: "a.php" becomes "a.php?nh=1&nf=1".
	 */
	public static String fixUrl(String url) {
		if (url.indexOf("?") > 0) {
			url += "&nh=1&nf=1";
		} else {
			url += "?nh=1&nf=1";
		}
		return url;
	}
	
	/**
	 * Subclasses receive the downloaded text in onPostExecute. When the URL argument is non-null,
	 * a second argument must also be passed; it is a log tag and may be null.
	 */
	public abstract static class DownloadUrlDataTask extends AsyncTask<String, Void, String> {
		
		@Override
		public abstract void onPostExecute(String resultString);
		
		@Override
	    public String doInBackground(String... url) {
			
	    	String resultString = "";
	    	
	    	if (url[0]==null) {
	    		return resultString;
	    	}

	    	String TAG = "Unknown class";
	    	
	    	if (url[1] != null) TAG = url[1];
	    	
	    	StringBuilder sb = new StringBuilder();
        	
        	// Open the URL stream.
        	
        	InputStreamReader isr = null;
        	try {
        		
        		URL myUrl = new URL(url[0]);
        	    InputStream in = myUrl.openStream();
        	    
        	    isr = new InputStreamReader(in);
        	    int numCharsRead;
        	    char[] charArray = new char[64];
        	    // Reads 64 characters at a time in the platform default charset until end of
        	    // stream. Any failure returns the empty string rather than partial text.
        	    while ((numCharsRead = isr.read(charArray)) > 0) {
        	        sb.append(new String(charArray, 0, numCharsRead));
        	    }

			} catch (Exception e) {
	    		Log.e(TAG, "Download URL task exception: " + e.getMessage());
    			e.printStackTrace();
    			return resultString;
    		} finally {
    			try {
    				if (isr != null) {
    					isr.close();
    				}
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}

	        resultString = sb.toString();
			
	        return resultString;
		}
	}
}
