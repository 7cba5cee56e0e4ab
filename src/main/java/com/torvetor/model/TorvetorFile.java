/*
 * Models one file entry, built either by the full constructor or from server JSON by
 * fromReceivedFilesJson or fromSharedFilesJson. Both factories parse the createdAt and expiryDate
 * timestamps to epoch milliseconds and derive a display date string. They fall back to _id when
 * urlId is absent, and finish by caching a remaining-time string in _fileexpstring. The cached
 * string is computed only at construction, so later calls to setExpDate do not change what
 * getExpirationDateString returns. Instances sort by creation time and compare equal by file id.
 */
package com.torvetor.model;

import android.graphics.Bitmap;

import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorvetorFile implements Comparable<TorvetorFile>{


	public String 	_filename;
	public String 	_filetype;
	/**
	 * Neither factory sets the two bitmaps; they stay null until setImage or setButton is called.
	 */
	public Bitmap 	_fileimage;
	public Bitmap 	_filebutton;
	public String 	_fileid;
	private boolean _isForwardeable;
	private boolean _Viewed;
	private boolean _isDelete;
	private boolean _isPublic;
	private boolean _isThumb;
	public long 	_count;
	/**
	 * Expiry and creation times are epoch milliseconds.
	 */
	public long 	_fileexpdate;
	public long 	_fileDate;
	public String 	_fileDateString;
	private String 	_urlId;
	private String _text;
	/**
	 * Remaining time captured when the object was built, in the form "1d 1h 1m".
	 */
	public String _fileexpstring;


	/**
	 * filetype must be non-null because it is lowercased. _Viewed and _text keep their default
	 * values here.
	 */
	public TorvetorFile(String filename, String filetype, String fileDateString, Bitmap fileimage, Bitmap filebutton, String fileid, 
			boolean isForwardeable, JSONArray ShareToUsers, long fileexpdate, String urlId, long fileDate,
			boolean isDelete, boolean isPublic, boolean isThumb, long count) {

		this._filename        = filename;
		this._filetype        = filetype.toLowerCase();
		this._fileDateString  = fileDateString;
		this._fileimage       = fileimage;
		this._filebutton      = filebutton;
		this._fileid          = fileid;
		this._isForwardeable  = isForwardeable;
		this._fileexpdate     = fileexpdate;
		this._urlId           = urlId;
		this._fileDate        = fileDate;
		this._isDelete        = isDelete;
		this._isPublic        = isPublic;
		this._isThumb         = isThumb;
		this._count           = count;
		// Must stay after _fileexpdate is assigned, because getExpirationString reads it.
		this._fileexpstring   = getExpirationString();

	}

	/**
	 * getString and getBoolean throw JSONException for any missing required key. Only urlId,
	 * isPublic and text are optional, and optString yields "" when text is absent. _count stays 0
	 * here, and viewed is read only by this factory.
	 */
	public static TorvetorFile fromReceivedFilesJson(JSONObject file) throws JSONException, ParseException {
		TorvetorFile clone = new TorvetorFile();


		clone.setName(file.getString("originalName"));
		// The trailing Z is matched as a literal, so the timestamp is read in the device's default
		// time zone. Input whose layout differs, such as one without milliseconds, throws
		// ParseException.
		SimpleDateFormat utcFormat = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		// Display form: abbreviated month, two-digit day and year, in the device locale.
		SimpleDateFormat normalFormat = new SimpleDateFormat("MMM dd yyyy",Locale.getDefault());
		Date date = utcFormat.parse(file.get("createdAt").toString());
		Date expDate = utcFormat.parse(file.get("expiryDate").toString());

		clone.setDateString(normalFormat.format(date.getTime()));

		clone.setDate(date.getTime());
		clone.setExpDate(expDate.getTime());    				
		clone.setType(file.getString("type"));
		clone.setFileId(file.getString("_id"));
		clone.setForwardeable(file.getBoolean("forwardable"));
		if(file.has("urlId"))
			clone.setUrlId(file.getString("urlId"));
		else
			clone.setUrlId(file.getString("_id"));

		clone.setViewed(file.getBoolean("viewed"));
		clone.setDelete(file.getBoolean("markedDeleted"));
		if(file.has("isPublic"))
			clone.setPublic(file.getBoolean("isPublic"));
		else
			clone.setPublic(false);
		clone.setText(file.optString("text"));

		// Computed only after setExpDate, so the string reflects the parsed expiry.
		clone._fileexpstring = clone.getExpirationString(); 

		return clone;
	}

	private void setText(String string) {
		this._text = string;
	}

	/**
	 * Parses the same fields as fromReceivedFilesJson but also reads count, defaulting to 0. It
	 * never reads viewed, which stays false.
	 */
	public static TorvetorFile fromSharedFilesJson(JSONObject sharedFile) throws JSONException, ParseException {

		TorvetorFile clone = new TorvetorFile();

		clone.setName(sharedFile.getString("originalName"));
		SimpleDateFormat utcFormat = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		SimpleDateFormat normalFormat = new SimpleDateFormat("MMM dd yyyy",Locale.getDefault());
		Date date = utcFormat.parse(sharedFile.get("createdAt").toString());
		Date expDate = utcFormat.parse(sharedFile.get("expiryDate").toString());

		clone.setDateString(normalFormat.format(date.getTime()));

		clone.setDate(date.getTime());
		clone.setExpDate(expDate.getTime());    				
		clone.setType(sharedFile.getString("type"));

		if(sharedFile.has("urlId"))
			clone.setUrlId(sharedFile.getString("urlId"));
		else
			clone.setUrlId(sharedFile.getString("_id"));

		clone.setFileId(sharedFile.getString("_id"));
		clone.setForwardeable(sharedFile.getBoolean("forwardable"));

		clone.setDelete(sharedFile.getBoolean("markedDeleted"));
		if(sharedFile.has("isPublic"))
			clone.setPublic(sharedFile.getBoolean("isPublic"));
		else
			clone.setPublic(false);

		if(sharedFile.has("count"))
			clone.setCount(sharedFile.getLong("count"));
		else
			clone.setCount(0);

		clone.setText(sharedFile.optString("text"));

		clone._fileexpstring = clone.getExpirationString(); 

		return clone;


	}

	public TorvetorFile() {

	}

	/**
	 * Subtracts the current GMT time from the expiry and splits the difference into whole days,
	 * hours within the day and minutes within the hour. Example: 90,061,000 ms gives "1d 1h 1m".
	 * Past expiry, truncating division gives negative parts: -90,000 ms gives "0d 0h -1m".
	 */
	public String getExpirationString() {

		Date currentDate = AppUtils.GetGMTdatetimeAsDate();
		long diff = getExpDate() - currentDate.getTime();
		long minutes = diff / (60 * 1000) % 60;
		long hours   = diff / (60 * 60 * 1000) % 24;
		// 24*60*60*1000 = 86,400,000, which fits in an int.
		long days    = diff / (24 * 60 * 60 * 1000);
		return days+"d "+hours+"h "+minutes+"m";
	}

	public Bitmap getImage() {
		return this._fileimage;
	}

	public void setImage(Bitmap bitmap) {
		this._fileimage = bitmap;
	}

	public Bitmap getButton() {
		return this._filebutton;
	}

	public void setButton(Bitmap bitmap) {
		this._filebutton = bitmap;
	}

	public String getName() {
		return this._filename;
	}

	public void setName(String name) {
		this._filename = name;	
	}

	public String getType() {
		return this._filetype;
	}

	public void setType(String type) {
		this._filetype = type.toLowerCase();    	
	}

	public String getDateString() {
		return this._fileDateString;
	}

	public void setDateString(String d) {
		this._fileDateString=d;	
	}

	public String getFileId() {
		return this._fileid;
	}

	public void setFileId(String id) {
		this._fileid=id;    	
	}

	public boolean getForwardeable() {
		return this._isForwardeable;
	}

	public void setForwardeable(boolean b) {
		this._isForwardeable=b;    	
	}


	public boolean getViewed() {
		return this._Viewed;
	}

	public void setViewed(boolean b) {
		this._Viewed=b;    	
	}
	
	public void setDelete(boolean b) {
		this._isDelete=b;    	
	}
	
	public boolean getDelete() {
		return this._isDelete;
	}
	
	public void setPublic(boolean b) {
		this._isPublic=b;    	
	}
	
	public boolean getPublic() {
		return this._isPublic;
	}
	
	public void setThumb(boolean b) {
		this._isThumb=b;    	
	}
	
	public boolean getThumb() {
		return this._isThumb;
	}
	
	public long getExpDate() {
		return this._fileexpdate;
	}

	public void setExpDate(long d) {
		this._fileexpdate=d;	
	}

	public long getDate() {
		return this._fileDate;
	}

	public void setDate(long d) {
		this._fileDate=d;	
	}
	
	public long getCount() {
		return this._count;
	}

	public void setCount(long d) {
		this._count=d;	
	}

	public String getUrlId() {
		return _urlId;
	}

	public void setUrlId(String urlId) {
		this._urlId = urlId;
	}

	@Override
	public int compareTo(TorvetorFile another) {
		Date date1 = new Date(getDate());
		Date date2 = new Date(another.getDate());
		int value = 0;
		if(date1!=null && date2!=null)
		value = date1.compareTo(date2);
		return value;
	}

	public String getText() {
		return _text;
	}

	public boolean isText() {
		// Throws NullPointerException if the type was never set, as with the no-argument
		// constructor. setType lowercases the type, so stored values are already lowercase.
		return getType().equals(GlobalConstants.HTML);
	}

	public CharSequence getExpirationDateString() {
		// Returns the string cached at construction, not a fresh calculation.
		return _fileexpstring;
	}
	
	/**
	 * Two files are equal only when the other one's id is non-null and matches this one's.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
        if (o instanceof TorvetorFile) {
          String id = ((TorvetorFile) o).getFileId();
          if (id != null && id.equals(this.getFileId()))
        	  result = true;
        }
		return result;
	}

	/**
	 * Matches equals: files with the same id hash alike.
	 */
	@Override
	public int hashCode() {
		return getFileId() != null ? getFileId().hashCode() : 0;
	}

}
