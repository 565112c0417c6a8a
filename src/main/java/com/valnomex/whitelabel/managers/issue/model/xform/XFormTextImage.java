/*
 * Models one image attached to a text-mode article. It carries an id, a publisher image id, an
 * article id, an order, a caption, a caption title, and thumbnail, preview and image service
 * strings. Gson fills it from JSON, and XFormArticle parcels lists of it through CREATOR. The
 * getters for caption, caption title, id and image service replace null with "" and keep it. The
 * other five fields have no getters here and are only parsed and parcelled.
 */
package com.valnomex.whitelabel.managers.issue.model.xform;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class XFormTextImage implements Parcelable {


	public static final Creator<XFormTextImage> CREATOR = new Creator<XFormTextImage>() {
		public XFormTextImage createFromParcel(Parcel source) {
			return new XFormTextImage(source);
		}

		public XFormTextImage[] newArray(int size) {
			return new XFormTextImage[size];
		}
	};

	// region Fields
	@Expose
	@SerializedName("id")
	private String mId;

	@Expose
	@SerializedName("publisher_image_id")
	private String mPublisherImageId;

	@Expose
	@SerializedName("textmode_article_id")
	private String mTextmodeArticleId;

	/**
	 * Primitive, so a JSON image without "order" gets 0.
	 */
	@Expose
	@SerializedName("order")
	private int mOrder;

	@Expose
	@SerializedName("caption")
	private String mCaption;

	@Expose
	@SerializedName("caption_title")
	private String mCaptionTitle;

	@Expose
	@SerializedName("thumb_service")
	private String mThumbnailService;

	@Expose
	@SerializedName("preview_service")
	private String mPreviewService;

	@Expose
	@SerializedName("image_service")
	private String mImageService;

	// endregion

	public XFormTextImage() {

	}

	/**
	 * Reads nine values in the order writeToParcel writes them. The order int sits between the two
	 * link ids and the caption.
	 */
	public XFormTextImage(Parcel source) {
		mId = source.readString();
		mPublisherImageId = source.readString();
		mTextmodeArticleId = source.readString();
		mOrder = source.readInt();
		mCaption = source.readString();
		mCaptionTitle = source.readString();
		mThumbnailService = source.readString();
		mPreviewService = source.readString();
		mImageService = source.readString();
	}

	public String getCaption() {

		if (mCaption == null) {
			mCaption = "";
		}

		return mCaption;
	}

	public String getCaptionTitle() {

		if (mCaptionTitle == null) {
			mCaptionTitle = "";
		}

		return mCaptionTitle;
	}

	public String getId() {

		if (mId == null) {
			mId = "";
		}

		return mId;
	}

	/**
	 * Returns "" when no image_service was sent and keeps that value, so callers see "" rather
	 * than null.
	 */
	public String getImageService() {

		if (mImageService == null) {
			mImageService = "";
		}

		return mImageService;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Null strings are written as they are, so the Parcel constructor reads them back as null and
	 * the getters default them afterwards.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mPublisherImageId);
		dest.writeString(mTextmodeArticleId);
		dest.writeInt(mOrder);
		dest.writeString(mCaption);
		dest.writeString(mCaptionTitle);
		dest.writeString(mThumbnailService);
		dest.writeString(mPreviewService);
		dest.writeString(mImageService);
	}
}
