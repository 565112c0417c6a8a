package com.valnomex.whitelabel.main.fragments.pages.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.HashMap;
import java.util.Map;

import unnamed.DeviceNameFormatter;

/**
 * Model class that extends Magazine and adds fields for the page and page description.
 */
public class SearchMagazine extends Magazine
{
  public static final Creator<SearchMagazine> CREATOR = new Creator<SearchMagazine>()
  {
    @Override
    public SearchMagazine createFromParcel(Parcel in)
    {
      return new SearchMagazine(in);
    }

    @Override
    public SearchMagazine[] newArray(int size)
    {
      return new SearchMagazine[size];
    }
  };
  @SerializedName("page")
  @Expose
  private Integer mPage;

  @SerializedName("description")
  @Expose
  private String mHTML;

  @SerializedName("thumb_service")
  @Expose
  private Map<String, String> mThumbService;

  @SerializedName("preview_service")
  @Expose
  private Map<String, String> mPreviewService;

  @SerializedName("image_service")
  @Expose
  private Map<String, String> mImageService;

  public SearchMagazine(Parcel in)
  {
    super(in);

    mHTML = in.readString();
    mPage = in.readInt();

    // Read thumb_service
    int thumbServiceCount = in.readInt();
    for (int i = 0; i < thumbServiceCount; i++)
    {
      String key = in.readString();
      String value = in.readString();
      if (mThumbService == null)
        mThumbService = new HashMap<>();
      mThumbService.put(key, value);
    }

    // Read preview_service
    int previewServiceCount = in.readInt();
    for (int i = 0; i < previewServiceCount; i++)
    {
      String key = in.readString();
      String value = in.readString();
      if (mPreviewService == null)
        mPreviewService = new HashMap<>();
      mPreviewService.put(key, value);
    }

    // Read image_service
    int imageServiceCount = in.readInt();
    for (int i = 0; i < imageServiceCount; i++)
    {
      String key = in.readString();
      String value = in.readString();
      if (mImageService == null)
        mImageService = new HashMap<>();
      mImageService.put(key, value);
    }
  }

  @Override
  public String getHighResCoverUrl()
  {
    String mHighResCoverUrl = "";

    if (mImageService != null && mImageService.containsKey("1"))
    {
      mHighResCoverUrl = mImageService.get("1");
    }

    return mHighResCoverUrl;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  /**
   * Get the cover url of the search magazine, choosing between the thumbnail and the preview size url.
   *
   * @param context
   * @return cover url
   */
  public String getCoverUrl(Context context)
  {
    // Get the thumb and preview size urls parsed in the constructor
    String thumbUrl = getThumb();
    String previewUrl = getPreview();

    boolean prefersThumb = DeviceNameFormatter.useLowResImages(context);

    // Fall back to the other size when the preferred url is empty
    return prefersThumb ? !TextUtils.isEmpty(thumbUrl) ? thumbUrl : previewUrl :
            !TextUtils.isEmpty(previewUrl) ? previewUrl : thumbUrl;
  }

  /**
   * Get the HTML/page description of the cover leading to the search result
   *
   * @return HTML description
   */
  public String getHtml()
  {
    // If no HTML is provided, return an empty string
    return mHTML == null ? "" : mHTML;
  }

  /**
   * Get the page that is linked to by the search result
   *
   * @return the search result's page
   */
  public int getPage()
  {
    // If the page is null, return 1
    return mPage == null ? 1 : mPage;
  }

  /**
   * Get the preview size url of the search result image.
   *
   * @return preview url
   */
  public String getPreview()
  {
    String mPreview = "";

    if (mPreviewService != null
            && mPreviewService.containsKey("1"))
    {
      mPreview = mPreviewService.get("1");
    }

    return mPreview;
  }

  /**
   * Get the thumbnail size url of the search magazine's cover.
   * @return thumbnail url
   */
  public String getThumb()
  {
    String mThumb = "";

    if (mThumbService != null
            && mThumbService.containsKey("1"))
    {
      mThumb = mThumbService.get("1");
    }

    return mThumb;
  }

  public final void writeMap(Parcel parcel, Map<String, String> map) {
    if (map == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(map.size());
      for (Map.Entry<String, String> entry : map.entrySet()) {
        parcel.writeString(entry.getKey());
        parcel.writeString(entry.getValue());
      }
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    super.writeToParcel(dest, flags);
    dest.writeString(mHTML);
    dest.writeInt(getPage());
    writeMap(dest, mThumbService);
    writeMap(dest, mPreviewService);
    writeMap(dest, mImageService);
  }
}
