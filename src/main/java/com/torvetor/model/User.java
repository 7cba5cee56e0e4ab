/*
 * Models a user built from JSON by one of two factories, which read differing keys for the id and
 * picture. Every field is read with optString, so a missing key yields an empty string instead of
 * throwing. Each user carries a mutable list of TorvetorFile entries and a counter that is
 * independent of that list. Equality and hashing go by id.
 */
package com.torvetor.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	private String _ThumbnailUrl;
	private String _name;
	private String _mail;
	/**
	 * getFiles returns this live list, so caller changes alter the user's files; setFiles swaps in
	 * the caller's list itself.
	 */
	private List<TorvetorFile> files = new ArrayList<TorvetorFile>();
	private int counter = 0;
	private String _id;
	private String _facebookId;
	
	public User() {
		
	}
	
	public User(String name, String ThumbnailUrl, String mail, String id, String facebookId) {
		this._ThumbnailUrl = ThumbnailUrl;
		this._name = name;
		this._mail = mail;
		this._id = id;
		this._facebookId = facebookId;
	}

	/**
	 * Received-file JSON names the id "id" and the picture "picture"; fromSharedFilesJson reads
	 * "_id" and "picUrl" instead.
	 */
	public static User fromReceivedFilesJson(JSONObject fileReceivedUserJson) throws JSONException, ParseException {
		User user = new User();
		user.setName(fileReceivedUserJson.optString("name"));
		user.setEmail(fileReceivedUserJson.optString("email"));
		user.setId(fileReceivedUserJson.optString("id"));
		user.setThumbnailUrl(fileReceivedUserJson.optString("picture"));
		return user;
		
	}
	
	public static User fromSharedFilesJson(JSONObject ShareToUserJson) {
		User user = new User();
		user.setName(ShareToUserJson.optString("name"));
		user.setEmail(ShareToUserJson.optString("email"));
		user.setId(ShareToUserJson.optString("_id"));
		user.setThumbnailUrl(ShareToUserJson.optString("picUrl"));
		return user;
	}
	
	public String getThumbnailUrl() {
		return this._ThumbnailUrl;
	}
	
	public void setThumbnailUrl(String ThumbnailUrl) {
		this._ThumbnailUrl=ThumbnailUrl;
	}
	
	public String getName() {
		return this._name;
	}
	
	public void setName(String name) {
		this._name=name;	
	}
	
	public String getMail() {
		return this._mail;
	}
	
	public void setEmail(String meail) {
		this._mail=meail;	
	}

	public List<TorvetorFile> getFiles() {
		return files;
	}

	public void setFiles(List<TorvetorFile> fileList) {
		this.files=fileList;	
	}
	
	/**
	 * Throws IndexOutOfBoundsException when pos is outside the list.
	 */
	public TorvetorFile getFile(int pos)	{
		return files.get(pos);
	}
	
	/**
	 * Appends without checking, so the same file can be added twice.
	 */
	public void setFile(TorvetorFile file) {
		files.add(file);	
	}
	
	/**
	 * Counts calls only; it is not tied to the size of files.
	 */
	public void addcounter() {
		this.counter++;
	}
	
	public int getcounter() {
		return this.counter;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getId() {
		return this._id;
	}

	public String getFacebookId() {
		return _facebookId;
	}

	public void setFacebookId(String facebookId) {
		this._facebookId = facebookId;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
        if (o instanceof User) {
          String id = ((User) o).getId();
          if (id != null && id.equals(this.getId()))
        	  result = true;
        }
		return result;
	}

	/**
	 * Matches equals: users with the same id hash alike.
	 */
	@Override
	public int hashCode() {
		return getId() != null ? getId().hashCode() : 0;
	}
}
