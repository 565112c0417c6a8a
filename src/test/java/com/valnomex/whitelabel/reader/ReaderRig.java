package com.valnomex.whitelabel.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StoreServer;
import stubserver.SystemMediaSessions;
import unnamed.AccountManager;
import unnamed.DeviceNameFormatter;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.RequestHeaders;

/** What the reader tests share: account 1001 on the stub server, the system's media part, and the way MainActivity opens the reader. */
final class ReaderRig {
    private ReaderRig() {
    }

    static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no settings answered yet (another test class may have loaded them).
        AccountManager.getInstance().config = null;
        RequestHeaders.put("X_VALNOMEX_UID", "1001");
        RequestHeaders.put("X_VALNOMEX_TOKEN", "t-1001");
        StoreServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort());
        // The decoder's answer for the stub's 2 s tone.
        Uri audio = Uri.parse(app.getString(R.string.api_base_url) + "files/audio/engine.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The system's part: binding reaches the running service, controllers reach its session.
        SystemMediaSessions.install(app);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE);
        BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class), service.onBind(bind));
        return app;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** As MainActivity.readIssue: order, download (unless not asked) with the issue data, then the reader at the bookmark. */
    static ReaderActivity_ open(Application app, String id, boolean download) throws Exception {
        final ArrayBlockingQueue<Issue> answer = new ArrayBlockingQueue<>(1);
        IssueCache.getInstance().orderIssue(DeviceNameFormatter.fromJson("{\"id\":\"" + id + "\"}", Magazine.class), 7, answer::add, null);
        final Issue issue = answer.poll(10, TimeUnit.SECONDS);
        if (download) {
            issue.startDownload();
            await(() -> !issue.isDownloading() && issue.getXFormArticles() != null && issue.getXFormHotspots() != null
                    && issue.getXFormCategories() != null);
        }
        return Robolectric.buildActivity(ReaderActivity_.class, ReaderActivity_.builder(app).stringExtra("reader_issue_id_extra_key", id)
                .intExtra("reader_bookmark_extra_key", issue.getBookmark().getPage()).intent).setup().get();
    }
}
