/*
 * Groups the two lists from an in-magazine search: text-mode article hits and page hits. Both
 * lists hold SearchInMagazineResult and are read by Gson from textmode_articles and pages, or from
 * a Parcel.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchInMagazineModel implements Parcelable {


	public static final Creator<SearchInMagazineModel> CREATOR = new Creator<SearchInMagazineModel>() {
		public SearchInMagazineModel createFromParcel(Parcel source) {
			return new SearchInMagazineModel(source);
		}

		public SearchInMagazineModel[] newArray(int size) {
			return new SearchInMagazineModel[size];
		}
	};

	/**
	 * Public as well as exposed by getters, so callers can read or replace the lists directly.
	 */
	@Expose
	@SerializedName("textmode_articles")
	public List<SearchInMagazineResult> mTextModeArticles;

	@Expose
	@SerializedName("pages")
	public List<SearchInMagazineResult> mPages;

	/**
	 * Lists are read in the order written, articles then pages, each through
	 * SearchInMagazineResult.CREATOR. A list written as null is read back as null.
	 */
	public SearchInMagazineModel(Parcel source) {

		mTextModeArticles = source.createTypedArrayList(SearchInMagazineResult.CREATOR);
		mPages = source.createTypedArrayList(SearchInMagazineResult.CREATOR);
	}

	/**
	 * Returns the stored list itself, which is null when the JSON had no pages key.
	 */
	public List<SearchInMagazineResult> getPages() {
		return mPages;
	}

	public List<SearchInMagazineResult> getTextModeArticles() {
		return mTextModeArticles;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mTextModeArticles);
		dest.writeTypedList(mPages);
	}
}
