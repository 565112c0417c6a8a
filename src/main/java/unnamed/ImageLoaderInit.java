package unnamed;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.valnomex.whitelabel.managers.issue.model.Page;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Two parts under one name. {@link #init} runs once at app start (MainApplication): it sets up
 * Fresco, the app's image loader, to decode and keep images without its native code. An instance
 * is one issue's downloader: it fetches every page's overlay, pdf and thumbnail from the issue's
 * service URLs into the issue's folder under the app's "storage" dir, one file at a time, named
 * prefix_index.ext with the zero-based page index. A file is written as .tmp and renamed when
 * complete, then reported to the listener on the main thread with the count of page files on disk.
 */
public class ImageLoaderInit {
    private static final String[] PREFIXES = {"overlay", "pdf", "thumbnail"};
    private static Context appContext;

    private final Issue issue;
    private final DownloadListener listener;
    /**
     * Raised by start and stop. A file fetched under an older value is dropped and not followed.
     */
    private int run;
    /**
     * Zero-based page the download goes on from (the page being read).
     */
    private int firstPage;

    // ---- start-up ----------------------------------------------------------------------------

    public static void init(Context context) {
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).experiment().setNativeCodeDisabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        // The downloaders find the storage dir through the application context.
        appContext = context.getApplicationContext();
    }

    // ---- per-issue downloader ----------------------------------------------------------------

    public ImageLoaderInit(Issue issue, DownloadListener listener) {
        this.issue = issue;
        this.listener = listener;
    }

    /**
     * The issue's folder, which may not exist yet; null before {@link #init}.
     */
    public File getDirectory() {
        return appContext == null ? null : new File(appContext.getDir("storage", Context.MODE_PRIVATE), issue.getId());
    }

    /**
     * Files already on disk are kept, so a stopped download resumes where it was.
     */
    public synchronized void start() {
        run++;
        issue.applyServiceUrls();
        getDirectory().mkdirs();
        next(run);
    }

    public synchronized void stop() {
        run++;
    }

    public void delete() {
        stop();
        DeviceNameFormatter.deleteRecursively(getDirectory());
    }

    /**
     * The reader shows this one-based page: the missing files from there on are fetched first.
     */
    public synchronized void reportProgress(int page) {
        firstPage = page - 1;
    }

    /**
     * Counts the page files on disk and fetches the first missing one, or reports completion.
     */
    private synchronized void next(final int started) {
        if (started != run)
            return;
        final List<Page> pages = issue.getDownloadPages();
        int onDisk = 0;
        File missing = null;
        String url = null;
        for (int n = 0; n < pages.size(); n++) {
            final int index = (firstPage + n) % pages.size();
            final Page page = pages.get(index);
            final String[] urls = {page.getOverlayPath(), page.getPdfPath(), page.getThumbnailPath()};
            for (int k = 0; k < urls.length; k++) {
                if (urls[k] == null)
                    continue;
                final String name = Uri.parse(urls[k]).getLastPathSegment();
                final File file = new File(getDirectory(), PREFIXES[k] + "_" + index + name.substring(name.lastIndexOf('.')));
                if (file.exists()) {
                    onDisk++;
                } else if (missing == null) {
                    missing = file;
                    url = urls[k];
                }
            }
        }
        if (missing == null)
            report(onDisk, null, true);
        else
            fetch(started, url, missing, onDisk + 1);
    }

    private void fetch(final int started, final String url, final File file, final int progress) {
        RequestHeaders.enqueue(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(started, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final File tmp = new File(file.getPath() + ".tmp");
                try (Response r = response; BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                    if (!r.isSuccessful())
                        throw new IOException("HTTP " + r.code() + " for " + url);
                    sink.writeAll(r.body().source());
                } catch (IOException e) {
                    tmp.delete();
                    failed(started, e);
                    return;
                }
                synchronized (ImageLoaderInit.this) {
                    if (started != run) {
                        tmp.delete();
                        return;
                    }
                    tmp.renameTo(file);
                }
                report(progress, file, false);
                next(started);
            }
        });
    }

    /**
     * A file that can't be fetched stops the download; starting it again resumes.
     */
    private void failed(final int started, IOException e) {
        Logger.error("Download of issue " + issue.getId() + " failed: " + e);
        synchronized (this) {
            if (started != run)
                return;
        }
        MainThreadPoster.post("DownloadFailed", new Runnable() {
            @Override
            public void run() {
                issue.stopDownload();
            }
        }, 0);
    }

    private void report(final int progress, final File file, final boolean completed) {
        MainThreadPoster.post("DownloadProgress", new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress, file, completed);
            }
        }, 0);
    }
}
