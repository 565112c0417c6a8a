/*
 * Describes one issue page by its number and its thumbnail, overlay and PDF paths. It is filled by
 * Gson from the matching JSON keys, by setters, or from a Parcel. Getters return fields as stored,
 * so absent paths come back null and a missing page number is 0.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Page implements Parcelable {


	public static final Creator<Page> CREATOR = new Creator<Page>() {
		@Override
		public Page createFromParcel(Parcel source) {
			return new Page(source);
		}

		@Override
		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	@Expose
	@SerializedName("page_number")
	private int		mPageNumber;

	@Expose
	@SerializedName("thumbnail_path")
	private String	mThumbnailPath;

	@Expose
	@SerializedName("overlay_path")
	private String	mOverlayPath;

	@Expose
	@SerializedName("pdf_path")
	private String	mPdfPath;

	public Page() {
		super();
	}

	/**
	 * Reads in the order writeToParcel writes: number, thumbnail, overlay, PDF. Changing one side
	 * without the other shifts every later field.
	 */
	public Page(Parcel source) {
		mPageNumber = source.readInt();
		mThumbnailPath = source.readString();
		mOverlayPath = source.readString();
		mPdfPath = source.readString();
	}

	public String getOverlayPath() {
		return mOverlayPath;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public String getPdfPath() {
		return mPdfPath;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setOverlayPath(String overlayPath) {
		mOverlayPath = overlayPath;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public void setPdfPath(String pdfPath) {
		mPdfPath = pdfPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		mThumbnailPath = thumbnailPath;
	}

	/**
	 * writeString accepts null, so unset paths survive a round trip still null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mPageNumber);
		dest.writeString(mThumbnailPath);
		dest.writeString(mOverlayPath);
		dest.writeString(mPdfPath);
	}
}
