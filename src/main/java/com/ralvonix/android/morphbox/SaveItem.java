/*
 * Holds one saved voice's metadata and moves it between forms. It is Serializable, so SaveDialog
 * can carry it in a Bundle or Intent extra. toJSON and the JSONObject constructor turn it into a
 * JSON object keyed by the JSON_ constants, and back again. The default constructor fills display
 * defaults, the five-argument one sets only the form fields, and the JSON one restores every field
 * from stored data.
 */
package com.ralvonix.android.morphbox;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	Class:	SaveItem
 *
 *	Description: Basic record holder for a saved voice, convertible
 *	to and from JSON.
 */


public class SaveItem implements Serializable{
	
	/**
	 * Java serialization compares this value with the one recorded in a stream, so changing it
	 * makes previously serialized SaveItems fail to deserialize.
	 */
	private static final long serialVersionUID = 373737373737L;
	// Member variables
	private String mTitle;
	private String mAuthor;
	private String mComments;
	private Boolean mIsPublic;
	private Boolean mShowIcon;
	private String mPlayLink;
	private String mDeleteLink;
	private Date mDate;
	private String mLiveUrl;
	private int mVoiceType;
	/**
	 * -99999 in both coordinates means no location; SaveDialog.sendResult writes the same value
	 * when the location is not to be shown.
	 */
	private double mLatitude = -99999;
	private double mLongitude = -99999;
	private int mHitCount;
	private int mId;
	
	
	// Keys for JSON
	private static final String JSON_TITLE = "title";
	private static final String JSON_AUTHOR = "author";
	private static final String JSON_COMMENTS = "comments";
	private static final String JSON_IS_PUBLIC = "isPublic";
	private static final String JSON_SHOW_ICON = "showIcon";
	private static final String JSON_PLAY_LINK = "playLink";
	private static final String JSON_DELETE_LINK = "deleteLink";
	private static final String JSON_DATE = "date";
	private static final String JSON_LIVE_URL = "liveURL";
	private static final String JSON_VOICE_TYPE = "voiceType";
	private static final String JSON_LATITUDE = "latitude";
	private static final String JSON_LONGITUDE = "longitude";
	private static final String JSON_HIT_COUNT = "hitCount";
	private static final String JSON_ID = "id";
	
	
	
	/**
	 * Defaults for a new save: the date is the moment of construction, author, comments and live
	 * URL are empty, it is public with icon, voice type 0 and no location.
	 */
	public SaveItem(){
		mTitle = "My Normal Voice";
		mAuthor = "";
		mComments = "";
		mIsPublic = true;
		mShowIcon = true;
		mDate = new Date();
		mLiveUrl = "";
		mVoiceType = 0;
		mLatitude = -99999;
		mLongitude = -99999;
	}
	
	
	/**
	 * Sets only the five form values; date, links and live URL stay null, id, voice type and hit
	 * count stay 0, and the coordinates keep the -99999 field initializers.
	 */
	public SaveItem(String title, String author, String comments, Boolean isPublic, Boolean showIcon){
		mTitle = title;
		mAuthor = author;
		mComments = comments;
		mIsPublic = isPublic;
		mShowIcon = showIcon;
	}
	
	// construct item using JSON
	public SaveItem(JSONObject json) throws JSONException{
		// id, title, isPublic, showIcon, voiceType, date, latitude, longitude and hitCount are
		// required, since each getX throws JSONException when its key is missing; the has() checks
		// leave the other five fields null when absent.
		mId = json.getInt(JSON_ID);
		mTitle = json.getString(JSON_TITLE);
		if(json.has(JSON_AUTHOR))
			mAuthor = json.getString(JSON_AUTHOR);
		if(json.has(JSON_COMMENTS))
			mComments = json.getString(JSON_COMMENTS);
		mIsPublic = json.getBoolean(JSON_IS_PUBLIC);
		mShowIcon = json.getBoolean(JSON_SHOW_ICON);
		mVoiceType = json.getInt(JSON_VOICE_TYPE);
		if(json.has(JSON_PLAY_LINK))
			mPlayLink = json.getString(JSON_PLAY_LINK);
		if(json.has(JSON_DELETE_LINK))
			mDeleteLink = json.getString(JSON_DELETE_LINK);
		// The date is stored as milliseconds since the epoch, matching mDate.getTime() in toJSON.
		mDate = new Date(json.getLong(JSON_DATE));
		
		if(json.has(JSON_LIVE_URL))
			mLiveUrl = json.getString(JSON_LIVE_URL);
		mLatitude = json.getDouble(JSON_LATITUDE);
		mLongitude = json.getDouble(JSON_LONGITUDE);
		mHitCount = json.getInt(JSON_HIT_COUNT);
	}
	
	// return this object in JSON format
	public JSONObject toJSON() throws JSONException{
		JSONObject json = new JSONObject();
		json.put(JSON_ID, mId);
		json.put(JSON_TITLE, mTitle);
		json.put(JSON_AUTHOR, mAuthor);
		json.put(JSON_COMMENTS, mComments);
		json.put(JSON_IS_PUBLIC, mIsPublic);
		json.put(JSON_SHOW_ICON, mShowIcon);
		json.put(JSON_VOICE_TYPE, mVoiceType);
		// JSONObject.put with a null value removes the key, so unset links, author or comments are
		// simply omitted, which the has() checks in the JSON constructor accept.
		json.put(JSON_PLAY_LINK, mPlayLink);
		json.put(JSON_DELETE_LINK, mDeleteLink);
		// Requires mDate to be set; the five-argument constructor leaves it null until setDate is
		// called.
		json.put(JSON_DATE, mDate.getTime());
		json.put(JSON_LIVE_URL, mLiveUrl);
		json.put(JSON_LATITUDE, mLatitude);
		json.put(JSON_LONGITUDE, mLongitude);
		json.put(JSON_HIT_COUNT, mHitCount);
		
		
		return json;
	}
	
	// return title as string
	public String toString(){
		// Returns only the title; author, date and the other fields are not included.
		return mTitle;
	}
	
	// convenience Getters/Setters
	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		this.mAuthor = author;
	}

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public String getComments() {
		return mComments;
	}
	public void setComments(String comments) {
		this.mComments = comments;
	}
	public Boolean getIsPublic() {
		return mIsPublic;
	}
	public void setIsPublic(Boolean isPublic) {
		this.mIsPublic = isPublic;
	}
	public Boolean getShowIcon() {
		return mShowIcon;
	}
	public void setShowIcon(Boolean showIcon) {
		this.mShowIcon = showIcon;
	}
	public String getPlayLink() {
		return mPlayLink;
	}
	public void setPlayLink(String playLink) {
		this.mPlayLink = playLink;
	}
	public String getDeleteLink() {
		return mDeleteLink;
	}
	public void setDeleteLink(String deleteLink) {
		this.mDeleteLink = deleteLink;
	}
	public Date getDate() {
		return mDate;
	}
	public void setDate(Date d) {
		this.mDate = d;
	}
	public String getLiveUrl() {
		return mLiveUrl;
	}
	public void setLiveUrl(String liveUrl) {
		this.mLiveUrl = liveUrl;
	}
	public int getVoiceType() {
		return mVoiceType;
	}
	public void setVoiceType(int voiceType) {
		this.mVoiceType = voiceType;
	}
	public double getLatitude() {
		return mLatitude;
	}
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}
	public double getLongitude() {
		return mLongitude;
	}
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
	public int getHitCount() {
		return mHitCount;
	}
	public void setHitCount(int hitCount) {
		this.mHitCount = hitCount;
	}
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
}
