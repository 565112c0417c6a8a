/*
 * Observable model of one publication issue, filled from Gson JSON through its exposed fields,
 * from a Magazine, from a legacy record, or by copying another Issue. Pages live in two lazily
 * built collections: download pages carrying remote URLs taken from the service maps, and storage
 * pages whose local paths come from files named prefix_number.ext in the downloader's directory.
 * The downloader's listener updates progress, applies each finished file to its storage page and
 * notifies observers with IssueEvent. Completion and stopDownload persist the issue through
 * IssueCache and drop the storage pages so the next access rebuilds them from disk. XForm
 * hotspots, articles and categories arrive through three callbacks and are saved once all three
 * have reported.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link Issue} is a {@link Observable} object that can be observed by multiple objects. These observers should implement the
 * {@link java.util.Observer} interface.<br>
 * <br>
 * <p/>
 * An {@link Issue} object can be queued to be downloaded and also provides certain paths and information about the issue.
 */
public class Issue extends Observable {
    private final String TAG = "Issue";
    @Expose
    @SerializedName("bookmark")
    private Bookmark mBookmark;
    @Expose
    @SerializedName("dynamic_content")
    private List<DynamicContent> mDynamicContent = new ArrayList<>();
    @Expose
    @SerializedName("end_page")
    private int mEndPage;
    @Expose
    @SerializedName("name")
    private String mName;
    @Expose
    @SerializedName("id")
    private String mId;
    @Expose
    @SerializedName("publish_date")
    private String mPublishDate;
    /**
     * Count of page files present, set from the files on disk or by the downloader; startDownload
     * treats three files per page (overlay, pdf, thumbnail) as complete.
     */
    private int mProgress;
    @Expose
    @SerializedName("page_width")
    private int mPageWidth;
    @Expose
    @SerializedName("page_height")
    private int mPageHeight;
    @Expose
    @SerializedName("xform_capable")
    private boolean mXFormCapable;
    /**
     * Destination URL provided when user shares an issue
     */
    @Expose
    @SerializedName("share_url")
    private String mShareUrl;

    private boolean mIsDownloading;
    /**
     * Seconds since the epoch, not milliseconds; null until first read or set.
     */
    private Long mLastTimeRead;
    /**
     * Keyed by the number parsed from each file name, built with keys 0 to mEndPage - 1; null
     * means it must be rebuilt from disk on next access.
     */
    private SparseArray<Page> mStoragePages;
    /**
     * Zero-based list whose entries carry the remote paths; filled from JSON or built as
     * placeholders by getDownloadPages.
     */
    private List<Page> mDownloadPages;
    /**
     * Created on first use by getDownloader so its listener is attached once.
     */
    private ImageLoaderInit mDownloader;
    //URLs for different quality image & PDF files that will be loaded
    @Expose
    @SerializedName("overlay_service")
    private Map mOverlayService;
    /**
     * Each service map is keyed by a 1-based page number written as a string, as read back in
     * applyServiceUrls.
     */
    @Expose
    @SerializedName("preview_service")
    private Map mPreviewService;
    @Expose
    @SerializedName("pdf_service")
    private Map mPDFService;
    @Expose
    @SerializedName("asset_version")
    private Integer mAssetVersion;

    /**
     * The three XForm lists stay null until set from JSON or fetched, so their getters can return
     * null.
     */
    private List<XFormArticle> mXFormArticles;
    private List<Section> mXFormCategories;
    private List<ArticleLink> mXFormHotspots;

    public Issue() {
    }

    /**
     * Fields the Magazine does not carry are set to empty or zero values; bookmark and services
     * stay unset.
     */
    public Issue(Magazine magazine) {
        mId = magazine.getId();
        mName = magazine.getName();
        mEndPage = magazine.getPages();
        mXFormCapable = magazine.isXformCapable();
        mPublishDate = "";
        mPageWidth = 0;
        mPageHeight = 0;
        mShareUrl = null;
    }

    public Issue(@NonNull LegacyIssue data) {
        mId = data.id;
        mName = data.name;
        mEndPage = data.endPage;
        // The legacy bookmark is wrapped in a new Bookmark object rather than shared.
        mBookmark = new Bookmark(data.bookmark);
        mPageWidth = data.pageWidth;
        mPageHeight = data.pageHeight;
        mIsDownloading = false;
        mXFormCapable = false;
        mShareUrl = null;
        // Only a non-null legacy list replaces the default empty list, each entry converted to
        // DynamicContent.
        if (data.dynamicContent != null) {
            mDynamicContent = new ArrayList<>();
            for (final DynamicContentData dcData : data.dynamicContent) {
                final DynamicContent dc = new DynamicContent(dcData);
                mDynamicContent.add(dc);
            }
        }
        // Legacy issues may already have files on disk, so page paths and progress are restored
        // straight away.
        loadPagesFromDisk();
    }

    @Nullable
    public List<DynamicContent> getDynamicContentByPage(int page) {
        // Returns null when there is no dynamic content at all, but an empty list when content
        // exists and none is on the page; for example entries on pages 2, 2 and 5 give two items
        // for page 2 and an empty list for page 3.
        if (mDynamicContent == null || mDynamicContent.size() == 0)
            return null;
        List<DynamicContent> dcs = new ArrayList<>();
        for (final DynamicContent iterDc : mDynamicContent) {
            if (iterDc.getPage() == page)
                dcs.add(iterDc);
        }
        return dcs;
    }

    public int getEndPage() {
        return mEndPage;
    }

    public String getId() {
        return mId;
    }

    public long getLastTimeRead() {
        // The first read without a stored value stamps the current time and keeps it, so later
        // reads return the same value.
        if (mLastTimeRead == null)
            mLastTimeRead = System.currentTimeMillis() / 1000;
        return mLastTimeRead;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the path of a square JPEG made from the first page, creating it when it does not exist yet.
     *
     * @return the absolute path, or null when the issue directory or the first page image is missing, or the
     *         thumbnail can't be written
     */
    public String getSquaredThumbnailPath(final Context context) {
        // Locking on the issue keeps two callers from creating and writing the same thumbnail file
        // at once.
        synchronized (this) {
            final File dir = getDownloader().getDirectory();
            if (dir == null || !dir.exists())
                return null;
            final File thumbnail = new File(dir, "squared_thumbnail.jpg");
            if (thumbnail.exists()) {
                Logger.debug(TAG, "SquaredThumbnail exists! Returning: " + thumbnail.getAbsolutePath());
                return thumbnail.getAbsolutePath();
            }
            // Storage key 0 holds the first page; a missing page or unreadable image file yields
            // null with nothing written.
            final Page page = getPage(0);
            if (page == null)
                return null;
            final Bitmap source = BitmapFactory.decodeFile(page.getThumbnailPath());
            if (source == null)
                return null;
            // Center the page on a square canvas filled with the notification background color
            final int size = Math.max(source.getWidth(), source.getHeight());
            // For a 600x800 source the square is 800x800 and the page is drawn at x = 100, y = 0,
            // leaving side bands in the background color.
            final Bitmap squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(squared);
            // Context.getColor needs API 23, so older devices read the color through Resources.
            canvas.drawColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(R.color.notification_background)
                    : context.getResources().getColor(R.color.notification_background));
            canvas.drawBitmap(source, (size - source.getWidth()) / 2, (size - source.getHeight()) / 2, null);
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(thumbnail.getAbsolutePath());
                // JPEG at quality 90; on a write error the partial file is removed so the exists
                // check above does not return a broken thumbnail later.
                squared.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } catch (IOException e) {
                Logger.exception(e);
                thumbnail.delete();
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Logger.debug(TAG, "SquaredThumbnail created! Returning: " + thumbnail.getAbsolutePath());
            return thumbnail.getAbsolutePath();
        }
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    /**
     * Grabs URL queued up for sharing action
     *
     * @return A URL that can be used in social
     */
    public String getShareUrl() {
        // An empty value or the literal text "false" is normalized to null and stored, so callers
        // only need a null check.
        if (TextUtils.isEmpty(mShareUrl) || mShareUrl.equals("false"))
            mShareUrl = null;
        return mShareUrl;
    }

    public Page getPage(final int page) {
        // Building the storage pages on first access also reads the directory, so this call can
        // touch the disk.
        return getStoragePages().get(page);
    }

    /**
     * Call this to make sure that storage pages have been initialized.
     * Will return an SparseArray with Page objects - each page has information about path and availability of different page sizes.
     *
     * @return SparseArray containing pages
     */
    public SparseArray<Page> getStoragePages() {
        // The array is assigned before loadPagesFromDisk runs, so that method's own
        // getStoragePages calls return this array instead of building again.
        if (mStoragePages == null) {
            mStoragePages = new SparseArray<>();
            for (int i = 0; i < mEndPage; i++) {
                final Page page = new Page();
                page.setPageNumber(i + 1);
                mStoragePages.put(i, page);
            }
            loadPagesFromDisk();
        }
        return mStoragePages;
    }

    public XFormArticle getXFormArticle(@NonNull String id) {
        if (mXFormArticles == null)
            return null;
        // Linear search by id; returns null when the list is unset or no article matches.
        for (final XFormArticle article : mXFormArticles) {
            if (id.equals(article.getId()))
                return article;
        }
        return null;
    }

    public List<XFormArticle> getXFormArticles() {
        return mXFormArticles;
    }

    public String getXFormArticlesJson() {
        // Serializing a null list falls back to "[]" as the default text, as in the other JSON
        // getters.
        return DeviceNameFormatter.toJson(mXFormArticles, new TypeToken<List<XFormArticle>>() {
        }.getType(), "[]");
    }

    public List<Section> getXFormCategories() {
        return mXFormCategories;
    }

    public String getXFormCategoriesJson() {
        return DeviceNameFormatter.toJson(mXFormCategories, new TypeToken<List<Section>>() {
        }.getType(), "[]");
    }

    public List<ArticleLink> getXFormHotspots() {
        return mXFormHotspots;
    }

    public String getXFormHotspotsJson() {
        return DeviceNameFormatter.toJson(mXFormHotspots, new TypeToken<List<ArticleLink>>() {
        }.getType(), "[]");
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public boolean isXFormCapable() {
        return mXFormCapable;
    }

    /**
     * After we have queued pages to be downloaded from Gson, we can apply the service paths to these pages.
     */
    public void applyServiceUrls() {
        // Calling getDownloadPages here builds placeholders when none came from JSON, so every
        // page up to mEndPage can still receive URLs.
        final List<Page> pages = getDownloadPages();
        for (int i = 0; i < pages.size(); i++) {
            final Page page = pages.get(i);
            // List index 0 looks up key "1", index 1 looks up "2", and so on; a missing key or map
            // leaves that page's current path unchanged.
            final String key = String.valueOf(i + 1);
            if (mPreviewService != null && mPreviewService.containsKey(key))
                page.setThumbnailPath((String) mPreviewService.get(key));
            if (mOverlayService != null && mOverlayService.containsKey(key))
                page.setOverlayPath((String) mOverlayService.get(key));
            if (mPDFService != null && mPDFService.containsKey(key))
                page.setPdfPath((String) mPDFService.get(key));
        }
    }

    public final void loadPagesFromDisk() {
        // An issue with no pages returns before anything else, leaving progress as it was.
        if (mEndPage == 0)
            return;
        final File dir = getDownloader().getDirectory();
        // A missing directory means nothing has been downloaded, so progress is reset to 0.
        if (dir == null || !dir.exists()) {
            setProgress(0);
            return;
        }
        // Temporary .tmp files and the generated squared thumbnail are not page files and must not
        // be parsed or counted.
        final File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return !filename.endsWith(".tmp") && !filename.startsWith("squared_thumbnail");
            }
        });
        if (files == null || files.length == 0) {
            setProgress(0);
            return;
        }
        // Counts matched files, so a page with overlay, pdf and thumbnail present adds 3.
        int visualProgress = 0;
        for (File file : files) {
            final String fileName = file.getName();
            if (TextUtils.isEmpty(fileName))
                continue;
            // For "pdf_12.pdf" the text between the underscore and the first dot is 12, used as
            // the storage key; parsing is not guarded here, so a name without those characters or
            // with a non-numeric part throws out of this method.
            final Page page = getStoragePages().get(Integer.valueOf(fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.'))));
            if (page == null)
                continue;
            // The text before the underscore picks which path on the page is set.
            final String start = fileName.substring(0, fileName.indexOf('_'));
            switch (start) {
                case "overlay":
                    page.setOverlayPath(file.getPath());
                    break;
                case "pdf":
                    page.setPdfPath(file.getPath());
                    break;
                case "thumbnail":
                    page.setThumbnailPath(file.getPath());
                    break;
                // Unknown prefixes skip the increment below, so they do not count toward progress.
                default:
                    continue;
            }
            visualProgress++;
        }
        // Progress is replaced, not added to, so reloading does not double count.
        setProgress(visualProgress);
    }

    public final void notifyStateChanged() {
        // Observable ignores notifyObservers unless the changed flag is set first.
        setChanged();
        notifyObservers(new IssueEvent(this));
    }

    /**
     * Observers are always notified. When the name cannot be parsed, the page index stays -1 and
     * the prefix is null.
     */
    public final void onFileChanged(final File file) {
        final String fileName = file.getName();
        // Stays -1 when parsing fails, which observers receive as the page index.
        int pageIndex = -1;
        String prefix;
        try {
            // For "overlay_5.png" this gives page index 5 and prefix "overlay"; the prefix is only
            // taken once the number parses.
            pageIndex = Integer.valueOf(fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.')));
            prefix = fileName.substring(0, fileName.indexOf('_'));
        } catch (Exception e) {
            final String logMessage = String.format(Locale.UK, "%s %s (%s)", TAG, mName == null ? "" : mName, mId == null ? "" : mId);
            Logger.error(logMessage, e);
            prefix = null;
        }

        // Observers are notified even when the name could not be parsed.
        setChanged();
        notifyObservers(new IssueEvent(this, pageIndex, prefix));
    }

    public void delete() {
        Logger.info(String.format("Issue %s with id %s removed", mName, mId));
        // Stopping first notifies observers and persists the issue before the downloader removes
        // the files.
        stopDownload();
        getDownloader().delete();
        // Dropping the storage pages makes the next access rebuild them against the now-empty
        // directory.
        mStoragePages = null;
        setProgress(0);
        notifyStateChanged();
    }

    public void setAssetVersion(int assetVersion) {
        mAssetVersion = assetVersion;
    }

    public void setBookmark(Bookmark mBookmark) {
        this.mBookmark = mBookmark;
    }

    public void setDownloadPages(final String json) {
        // A null JSON string keeps the current list; the other JSON setters follow the same rule.
        if (json == null)
            return;
        mDownloadPages = DeviceNameFormatter.fromJson(json, new TypeToken<List<Page>>() {
        }.getType());
    }

    public void setDynamicContent(final String json) {
        if (json == null)
            return;
        mDynamicContent = DeviceNameFormatter.fromJson(json, new TypeToken<List<DynamicContent>>() {
        }.getType());
    }

    public void setEndPage(int mEndPage) {
        this.mEndPage = mEndPage;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public void setDownloading(boolean mIsDownloading) {
        this.mIsDownloading = mIsDownloading;
    }

    public void setLastTimeRead(long lastTimeRead) {
        mLastTimeRead = lastTimeRead;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setPageHeight(int mPageHeight) {
        this.mPageHeight = mPageHeight;
    }

    public void setPageWidth(int mPageWidth) {
        this.mPageWidth = mPageWidth;
    }

    public void setProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public void setPublishDate(final String publishDate) {
        mPublishDate = publishDate;
    }

    public void setShareUrl(final String shareUrl) {
        mShareUrl = shareUrl;
    }

    public void setXFormArticlesJson(final String json) {
        if (json == null)
            return;
        mXFormArticles = DeviceNameFormatter.fromJson(json, new TypeToken<List<XFormArticle>>() {
        }.getType());
    }

    public final void applyFile(File file) {
        final String fileName = file.getName();
        // Same name parsing as loadPagesFromDisk, but for one file and without changing progress,
        // since the downloader reports progress itself.
        if (TextUtils.isEmpty(fileName))
            return;
        Page page = null;
        try {
            // Unlike loadPagesFromDisk, a name that cannot be parsed is logged as a warning and
            // the file is ignored.
            page = getStoragePages().get(Integer.valueOf(fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.'))));
        } catch (Exception e) {
            final String logMessage = String.format(Locale.UK, "%s %s (%s)", TAG, mName == null ? "" : mName, mId == null ? "" : mId);
            Logger.warn(logMessage, e);
        }
        if (page == null)
            return;
        // A prefix other than the three known ones leaves the page untouched.
        switch (fileName.substring(0, fileName.indexOf('_'))) {
            case "overlay":
                page.setOverlayPath(file.getPath());
                break;
            case "pdf":
                page.setPdfPath(file.getPath());
                break;
            case "thumbnail":
                page.setThumbnailPath(file.getPath());
                break;
        }
    }

    public void setXFormCategoriesJson(final String json) {
        if (json == null)
            return;
        mXFormCategories = DeviceNameFormatter.fromJson(json, new TypeToken<List<Section>>() {
        }.getType());
    }

    public void startDownload() {
        Logger.info(String.format("Download started for issue %s with id %s", mName, mId));
        // A download starts only when none is running and fewer than three files per page are
        // present; for 20 pages that means progress below 60.
        if (!mIsDownloading && mProgress < (mEndPage * 3)) {
            mLastTimeRead = System.currentTimeMillis() / 1000;
            mIsDownloading = true;
            // Read time and the downloading flag are set before starting, so progress callbacks
            // that arrive are not dropped by the listener's downloading check.
            getDownloader().start();
        }
        // Also fetch XForm data whenever downloads are re-triggered
        fetchXFormData();
    }

    public void setXFormHotspotsJson(final String json) {
        if (json == null)
            return;
        mXFormHotspots = DeviceNameFormatter.fromJson(json, new TypeToken<List<ArticleLink>>() {
        }.getType());
    }

    public final void fetchXFormData() {
        // Shared by the three callbacks, which may run on different threads, so the countdown has
        // to be atomic.
        final AtomicInteger finishCount = new AtomicInteger();
        // One count per callback; the issue is saved once all three have finished
        finishCount.set(3);
        // Each successful result replaces its list and sends its own event type with the issue id;
        // failures are only logged.
        ValnomexApi.fetchXFormData(
                new Callback2<FetchResult<List<ArticleLink>>>() {
                    @Override
                    public void onResult(FetchResult<List<ArticleLink>> result) {
                        if (result.isSuccess()) {
                            mXFormHotspots = result.getData();
                            setChanged();
                            notifyObservers(new HotspotsUpdatedEvent(mId, mXFormHotspots));
                        } else {
                            Logger.error("Error fetching hotspots: " + result.getError());
                        }
                        // Whichever callback brings the count to zero, success or failure, saves
                        // the issue, so it is written once after all three.
                        if (finishCount.decrementAndGet() <= 0) {
                            IssueCache.getInstance().writeIssueToDatabase(Issue.this);
                        }
                    }
                },
                new Callback2<FetchResult<List<XFormArticle>>>() {
                    @Override
                    public void onResult(FetchResult<List<XFormArticle>> result) {
                        if (result.isSuccess()) {
                            mXFormArticles = result.getData();
                            setChanged();
                            notifyObservers(new ArticlesUpdatedEvent(mId, mXFormArticles));
                        } else {
                            Logger.error("Error fetching articles: " + result.getError());
                        }
                        if (finishCount.decrementAndGet() <= 0) {
                            IssueCache.getInstance().writeIssueToDatabase(Issue.this);
                        }
                    }
                },
                new Callback2<FetchResult<List<Section>>>() {
                    @Override
                    public void onResult(FetchResult<List<Section>> result) {
                        if (result.isSuccess()) {
                            mXFormCategories = result.getData();
                            setChanged();
                            notifyObservers(new CategoriesUpdatedEvent(mId, mXFormCategories));
                        } else {
                            Logger.error("Error fetching categories: " + result.getError());
                        }
                        if (finishCount.decrementAndGet() <= 0) {
                            IssueCache.getInstance().writeIssueToDatabase(Issue.this);
                        }
                    }
                },
                mId
        );
    }

    public void setXFormCapable(boolean xFormCapable) {
        mXFormCapable = xFormCapable;
    }

    public int getAssetVersion() {
        // A missing or non-positive version is normalized to 1 and stored, so comparisons in
        // copyFrom never see null.
        if (mAssetVersion == null || mAssetVersion < 1)
            mAssetVersion = 1;
        return mAssetVersion;
    }

    /**
     * Stop the current or queued downloads for this issue.
     */
    public void stopDownload() {
        Logger.info(String.format("Download stopped for issue %s with id %s", mName, mId));
        // Observers are notified and the issue persisted with the downloading flag already
        // cleared.
        getDownloader().stop();
        mIsDownloading = false;
        notifyStateChanged();
        IssueCache.getInstance().writeIssueToDatabase(this);
        // Dropping the storage pages after the save makes the next access rebuild them from the
        // files actually on disk.
        mStoragePages = null;
    }

    /**
     * @return This {@link Issue}'s {@link Bookmark}. There will always be a {@link Bookmark} to return.
     */
    public Bookmark getBookmark() {
        if (mBookmark == null)
            mBookmark = new Bookmark();
        return mBookmark;
    }

    public Issue copyFrom(final Issue source) {
        mId = source.getId();
        mName = source.getName();
        mEndPage = source.getEndPage();
        mXFormCapable = source.isXFormCapable();
        mPublishDate = source.getPublishDate();
        mPageWidth = source.getPageWidth();
        mPageHeight = source.getPageHeight();
        // The bookmark, lists, service maps and storage pages are taken as references from the
        // source, so both issues share them afterwards.
        mBookmark = source.getBookmark();
        mLastTimeRead = source.getLastTimeRead();
        mShareUrl = source.getShareUrl();
        mPreviewService = source.mPreviewService;
        mOverlayService = source.mOverlayService;
        mPDFService = source.mPDFService;
        mDynamicContent = source.getDynamicContent();
        mDownloadPages = source.getDownloadPages();
        // Reading the source's storage pages builds them from disk if the source had none yet.
        mStoragePages = source.getStoragePages();

        final int newAssetVersion = source.getAssetVersion();
        // Calling getAssetVersion on this issue normalizes a missing version to 1 before the
        // comparison.
        if (getAssetVersion() != newAssetVersion) {
            setProgress(0);
            setDownloading(false);
            // delete runs before the new version is stored, so the save it triggers through
            // stopDownload still carries the old version.
            delete();
            setAssetVersion(newAssetVersion);
        } else {
            // With matching versions the source's progress and downloading state are carried over
            // unchanged.
            setProgress(source.getProgress());
            setDownloading(source.isDownloading());
        }
        notifyStateChanged();
        return this;
    }

    public Page getDownloadPage(final int page) {
        // Zero-based: index 0 is page number 1.
        return getDownloadPages().get(page);
    }

    public void reportDownloadProgress(final int page) {
        // Progress reports are ignored unless a download is running.
        if (!mIsDownloading)
            return;
        getDownloader().reportProgress(page);
    }

    public final List<Page> getDownloadPages() {
        // Without JSON pages, mEndPage placeholders numbered 1 to mEndPage are built and kept.
        if (mDownloadPages == null) {
            mDownloadPages = new ArrayList<>();
            for (int i = 0; i < mEndPage; i++) {
                final Page page = new Page();
                page.setPageNumber(i + 1);
                mDownloadPages.add(page);
            }
        }
        return mDownloadPages;
    }

    public String getDownloadPagesJson() {
        return DeviceNameFormatter.toJson(getDownloadPages(), new TypeToken<List<Page>>() {
        }.getType(), "[]");
    }

    public final ImageLoaderInit getDownloader() {
        if (mDownloader == null) {
            // The listener reads the issue through this weak reference for the save and page reset
            // on completion.
            final WeakReference<Issue> weakReference = new WeakReference<>(this);
            mDownloader = new ImageLoaderInit(this, new DownloadListener() {
                @Override
                public void onProgress(int progress, File file, boolean completed) {
                    // Callbacks that arrive after stopDownload are dropped, so a stopped download
                    // cannot overwrite progress.
                    if (!mIsDownloading)
                        return;
                    setProgress(progress);
                    // The last callback clears the downloading flag, which lets startDownload run
                    // again later.
                    setDownloading(!completed);
                    if (completed) {
                        final Issue issue = weakReference.get();
                        if (issue != null) {
                            IssueCache.getInstance().writeIssueToDatabase(issue);
                            // After the save on completion the storage pages are dropped, so the
                            // next access rebuilds them from disk.
                            issue.mStoragePages = null;
                        }
                    }
                    // A callback with a file updates that page's path and sends a page-specific
                    // event; one without a file sends a general state event.
                    if (file != null) {
                        applyFile(file);
                        onFileChanged(file);
                    } else {
                        notifyStateChanged();
                    }
                }
            });
        }
        return mDownloader;
    }

    public List<DynamicContent> getDynamicContent() {
        return mDynamicContent;
    }

    public String getDynamicContentJson() {
        // Mirrors the other JSON getters: the current list as JSON, with "[]" as the default text.
        return DeviceNameFormatter.toJson(mDynamicContent, new TypeToken<List<DynamicContent>>() {
        }.getType(), "[]");
    }
}
