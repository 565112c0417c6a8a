/*
 * Holds one placed content item (id, name, type, link, URL, callback, page, position, size and
 * click-through flag), filled by Gson, copied from a DynamicContentData, or rebuilt from a Parcel.
 * Most getters replace a null field with a default ("" for strings, -1 for page, false for
 * click-through) and store it back. writeToParcel and the Parcel constructor must list the fields
 * in the same order. Because writing goes through getPage() and getAllowClickThrough(), a null
 * page comes back as -1 and a null flag as false.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.DynamicContentData;

public class DynamicContent implements Parcelable {


	public static final Creator<DynamicContent> CREATOR = new Creator<DynamicContent>() {
		public DynamicContent createFromParcel(Parcel source) {
			return new DynamicContent(source);
		}

		public DynamicContent[] newArray(int size) {
			return new DynamicContent[size];
		}
	};
	/**
	 * Placement type strings; this class declares them but does not compare mType against them.
	 */
	public static final String START_PAGE = "startpage";
	public static final String FULL_PAGE = "fullpage";

	@Expose
	@SerializedName("id")
	private String mId;

	@Expose
	@SerializedName("name")
	private String mName;

	@Expose
	@SerializedName("placement_type")
	private String mType;

	@Expose
	@SerializedName("link")
	private String mLink;

	@Expose
	@SerializedName("url")
	private String mUrl;

	@Expose
	@SerializedName("click_callback")
	private String mClickCallback;

	/**
	 * Boxed so a missing JSON page stays null until getPage() turns it into -1.
	 */
	@Expose
	@SerializedName("page")
	private Integer mPage;

	/**
	 * Position and size are primitives, so missing JSON values leave them at 0.
	 */
	@Expose
	@SerializedName("x")
	private float mX;

	@Expose
	@SerializedName("y")
	private float mY;

	@Expose
	@SerializedName("width")
	private float mWidth;

	@Expose
	@SerializedName("height")
	private float mHeight;

	/**
	 * Boxed for the same reason; getAllowClickThrough() turns null into false.
	 */
	@Expose
	@SerializedName("allow_clickthrough")
	private Boolean mAllowClickThrough;

	public DynamicContent() {}

	public DynamicContent(Parcel source) {
		mId = source.readString();
		mName = source.readString();
		mType = source.readString();
		mLink = source.readString();
		mUrl = source.readString();
		mClickCallback = source.readString();
		// The value was written through getPage(), so a page that was null before parcelling
		// arrives as -1.
		mPage = source.readInt();
		mX = source.readFloat();
		mY = source.readFloat();
		mWidth = source.readFloat();
		mHeight = source.readFloat();
		// Only 1 reads as true; writeToParcel writes 1 or 0.
		mAllowClickThrough = source.readInt() == 1;
	}

	/**
	 * Copies all twelve fields, nulls included; the getters default those nulls later.
	 */
	public DynamicContent(DynamicContentData data) {
		mX = data.getX();
		mY = data.getY();
		mWidth = data.getWidth();
		mHeight = data.getHeight();
		mId = data.getId();
		mName = data.getName();
		mType = data.getType();
		mUrl = data.getUrl();
		mLink = data.getLink();
		mClickCallback = data.getClickCallback();
		mAllowClickThrough = data.getAllowClickThrough();
		mPage = data.getPage();
	}

	public Boolean getAllowClickThrough() {

		if (mAllowClickThrough == null) {
			mAllowClickThrough = false;
		}

		return mAllowClickThrough;
	}

	public String getClickCallback() {

		if (mClickCallback == null) {
			mClickCallback = "";
		}

		return mClickCallback;
	}

	public float getHeight() {
		return mHeight;
	}

	public String getLink() {

		if (mLink == null) {
			mLink = "";
		}

		return mLink;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName() {

		if (mName == null) {
			mName = "";
		}

		return mName;
	}

	/**
	 * E.g. a JSON item without "page" returns -1, and mPage then holds -1 for later reads and
	 * parcelling.
	 */
	public int getPage() {

		if (mPage == null) {
			mPage = -1;
		}

		return mPage;
	}

	public String getType() {

		if (mType == null) {
			mType = "";
		}

		return mType;
	}

	public String getUrl() {

		if (mUrl == null) {
			mUrl = "";
		}

		return mUrl;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	/**
	 * Must mirror the Parcel constructor: six strings, the page int, four floats, then the flag
	 * int.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mType);
		dest.writeString(mLink);
		dest.writeString(mUrl);
		dest.writeString(mClickCallback);
		dest.writeInt(getPage());
		dest.writeFloat(mX);
		dest.writeFloat(mY);
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeInt(getAllowClickThrough() ? 1 : 0);
	}
}
