/*
 * Holds one search hit whose id, title, page and description are all strings, filled by Gson or
 * from a Parcel. isValid decides whether the hit has a usable id.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchInMagazineResult implements Parcelable {


	public static final Creator<SearchInMagazineResult> CREATOR = new Creator<SearchInMagazineResult>() {
		@Override
		public SearchInMagazineResult createFromParcel(Parcel source) {
			return new SearchInMagazineResult(source);
		}

		@Override
		public SearchInMagazineResult[] newArray(int size) {
			return new SearchInMagazineResult[size];
		}
	};
	@Expose
	@SerializedName("id")
	private String	mId;
	@Expose
	@SerializedName("title")
	private String	mTitle;
	@Expose
	@SerializedName("page")
	private String	mPage;
	@Expose
	@SerializedName("description")
	private String	mDescription;

	/**
	 * Order must match writeToParcel: id, title, page, description.
	 */
	public SearchInMagazineResult(Parcel source) {

		mId = source.readString();
		mTitle = source.readString();
		mPage = source.readString();
		mDescription = source.readString();
	}

	public String getDescription() {
		return mDescription;
	}

	public String getId() {
		return mId;
	}

	/**
	 * The page is kept as the text received, not parsed to a number.
	 */
	public String getPage() {
		return mPage;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A hit is invalid when its id is null, empty, or "false" in any case: "FALSE" and "" fail,
	 * "42" passes. TextUtils.isEmpty runs first, so toLowerCase is never reached with a null id.
	 */
	public boolean isValid() {
		return !(TextUtils.isEmpty(mId) || mId.toLowerCase().equals("false"));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mTitle);
		dest.writeString(mPage);
		dest.writeString(mDescription);
	}
}
