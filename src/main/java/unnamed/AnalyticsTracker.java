/*
 * Sends hits through one shared tracker, and init must create that tracker before anything is
 * sent. initRead stores the issue and the start time that the event methods and endRead use.
 * endRead clears the issue, so later events fall back to "Unknown issue".
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.moped.R;

import java.util.List;
import java.util.Map;

/**
 * The app's Google Analytics hits: store events, sessions, and what is done while an issue is
 * read (pages, links, hotspots, dynamic content, reading time), each labelled with the issue.
 */
public class AnalyticsTracker {
    public static AnalyticsTracker instance;

    public Tracker tracker;
    public Issue readIssue;
    public long readStart;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance().tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_tracking_id));
    }

    public void sendEvent(Map<String, String> hit) {
        tracker.send(hit);
    }

    public void updateSession() {
        sendEvent(new HitBuilders.ScreenViewBuilder().setNewSession().build());
    }

    public void trackBannerClick() {
        sendEvent(new HitBuilders.EventBuilder("Store", "Banner Click").build());
    }

    /** Starts the reading time of the issue; endRead reports it. */
    public void initRead(Issue issue) {
        readIssue = issue;
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so resetting
        // the clock does not skew the reading time.
        readStart = SystemClock.elapsedRealtime();
        tracker.setScreenName(issue.getName());
        sendEvent(new HitBuilders.ScreenViewBuilder().build());
    }

    public void endRead() {
        if (readIssue == null) {
            // Without a started read nothing is sent, so a second endRead in a row sends no hit.
            return;
        }
        // For example, a read started at 10000 ms and ended at 70000 ms sends a timing of 60000
        // ms.
        sendEvent(new HitBuilders.TimingBuilder("Read", readIssue.getName(), SystemClock.elapsedRealtime() - readStart).build());
        readIssue = null;
    }

    public final String readName() {
        return readIssue == null ? "Unknown issue" : readIssue.getName();
    }

    public void trackPage(int page) {
        sendEvent(new HitBuilders.EventBuilder(readName(), "Page").setLabel(String.valueOf(page)).build());
    }

    public void trackLink(ArticleLink link, String kind, String target) {
        // A given target takes precedence, and only when it is null is the link's own target used
        // as the label.
        sendEvent(new HitBuilders.EventBuilder(readName(), "Link " + kind).setLabel(target != null ? target : link.getTarget()).build());
    }

    public void trackArticles(List<XFormArticle> articles) {
        // The hit's value is the number of articles, so 3 hotspot articles give a value of 3.
        sendEvent(new HitBuilders.EventBuilder(readName(), "Hotspots Shown").setValue(articles.size()).build());
    }

    public void trackClick(DynamicContent content) {
        sendEvent(new HitBuilders.EventBuilder(readName(), "Dynamic Content Click").setLabel(content.getLink()).build());
    }
}
