/*
 * Models a text-mode article with id, category, ordered images, title, update time, description,
 * web view content, MP3 URL and page. It is filled by Gson, from a Parcel, or in part by
 * setCategoryId. Most getters replace a null field with "", an empty list, or -1 for the page, and
 * keep that value, so later reads return the same object. The page is parcelled with writeValue
 * and readValue, which keeps null distinct from -1 across a round trip.
 */
package com.valnomex.whitelabel.managers.issue.model.xform;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class XFormArticle implements Parcelable {


	public static final Creator<XFormArticle> CREATOR = new Creator<XFormArticle>() {
		public XFormArticle createFromParcel(Parcel source) {
			return new XFormArticle(source);
		}

		public XFormArticle[] newArray(int size) {
			return new XFormArticle[size];
		}
	};

	// region Fields
	@Expose
	@SerializedName("id")
	private String				mId;

	/**
	 * Category and update time have no getters here. The category can be set through
	 * setCategoryId, and both fields travel through the Parcel.
	 */
	@Expose
	@SerializedName("category_id")
	private String				mCategoryId;

	/**
	 * Each entry is an XFormTextImage, parcelled through that class's CREATOR.
	 */
	@Expose
	@SerializedName("images")
	private ArrayList<XFormTextImage>	mImages;

	/**
	 * Primitive, so an article without "order" in JSON reads as 0.
	 */
	@Expose
	@SerializedName("order")
	private int					mOrder;

	@Expose
	@SerializedName("title")
	private String				mTitle;

	@Expose
	@SerializedName("update_timestamp")
	private String				mUpdateTimestamp;

	@Expose
	@SerializedName("description")
	private String				mDescription;

	@Expose
	@SerializedName("webview")
	private String				mWebView;

	@Expose
	@SerializedName("mp3_url")
	private String				mMp3Url;

	/**
	 * Boxed so a missing page stays null until getPage() maps it to -1.
	 */
	@Expose
	@SerializedName("page")
	private Integer				mPage;
	// endregion

	public XFormArticle() {

	}

	public XFormArticle(Parcel source) {
		mId = source.readString();
		mCategoryId = source.readString();
		// A list written as null comes back null here; getImages() replaces it later.
		mImages = source.createTypedArrayList(XFormTextImage.CREATOR);
		mOrder = source.readInt();
		mTitle = source.readString();
		mUpdateTimestamp = source.readString();
		mDescription = source.readString();
		mWebView = source.readString();
		mMp3Url = source.readString();
		// Paired with writeValue in writeToParcel, so both null and a number survive the trip.
		mPage = (Integer) source.readValue(Integer.class.getClassLoader());
	}

	public String getDescription() {
		if (mDescription == null) {
			mDescription = "";
		}
		return mDescription;
	}

	public String getId() {

		if (mId == null) {
			mId = "";
		}

		return mId;
	}

	/**
	 * Returns the stored list, not a copy, so adding to it changes this article. The empty list
	 * created for null is kept as well.
	 */
	public List<XFormTextImage> getImages() {

		if (mImages == null) {
			mImages = new ArrayList<>();
		}

		return mImages;
	}

	public String getMp3Url() {

		if (mMp3Url == null) {
			mMp3Url = "";
		}

		return mMp3Url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getOrder() {
		return mOrder;
	}

	/**
	 * E.g. an article parsed without "page" returns -1, and mPage then holds -1.
	 */
	public int getPage() {

		if (mPage == null) {
			mPage = -1;
		}

		return mPage;
	}

	public String getTitle() {

		if (mTitle == null) {
			mTitle = "";
		}

		return mTitle;
	}

	public String getWebView() {

		if (mWebView == null) {
			mWebView = "";
		}

		return mWebView;
	}

	public void setCategoryId(String categoryId) {
		mCategoryId = categoryId;
	}

	/**
	 * Returns the description's text content with markup removed, as parsed by Jsoup.
	 */
	public String getPlainDescription() {
		return Jsoup.parse(mDescription).text();
	}

	/**
	 * Mirrors the Parcel constructor: id and category strings, the image list, the order int, five
	 * strings, then the boxed page.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mCategoryId);
		dest.writeTypedList(mImages);
		dest.writeInt(mOrder);
		dest.writeString(mTitle);
		dest.writeString(mUpdateTimestamp);
		dest.writeString(mDescription);
		dest.writeString(mWebView);
		dest.writeString(mMp3Url);
		dest.writeValue(mPage);
	}
}
