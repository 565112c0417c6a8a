package unnamed;

import java.io.File;

/**
 * Hears from an issue's downloader: the count of page files now on disk, the file just finished
 * (null when none), and whether the download has finished.
 */
public interface DownloadListener {
    void onProgress(int progress, File file, boolean completed);
}
