/*
 * Hosts the issue reader. A ReaderFragment shows the pages in root_container, and the contents,
 * article text, gallery and web fragments are added over it on the back stack, each under its
 * class-name tag. onCreate sets the allowed orientation from the account config, registers on the
 * event bus and sizes the image cache from the screen. On a first creation it also starts
 * analytics and commits the page fragment. issueId and page must be set before this onCreate,
 * which ReaderActivity_ does through loadIntentExtras. openLink sends page links to mail, web,
 * article, page or movie handling by their type. onBackPressed pops the first overlay it finds in
 * a fixed order. When finishing, onDestroy saves the last page and releases the caches.
 */
package com.valnomex.whitelabel.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.moped.R;

import java.util.List;

import unnamed.AccountManager;
import unnamed.AnalyticsTracker;
import unnamed.ArticleGalleryBaseFragment;
import unnamed.ArticleLink;
import unnamed.DeviceNameFormatter;
import unnamed.BaseTocFragment;
import unnamed.BaseWebFragment;
import unnamed.CacheCleaner;
import unnamed.ErrorReporter;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.Logger;
import unnamed.OrientationPolicy;
import unnamed.BookmarkStore;
import unnamed.TableOfContentsFragment;
import unnamed.EventBus;

public class ReaderActivity extends BaseActivity {

	/**
	 * Intent extra keys read by loadIntentExtras.
	 */
	public static final String ISSUE_ID_EXTRA_KEY = "reader_issue_id_extra_key";
	public static final String BOOKMARK_EXTRA_KEY = "reader_bookmark_extra_key";
	public static final String START_PAGE_EXTRA_KEY = "reader_start_page_extra_key";

	/**
	 * Both are filled by loadIntentExtras. page is 1-based, so onCreate passes page - 1 as the
	 * start index.
	 */
	public String issueId;
	public int page;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		OrientationPolicy orientation = AccountManager.getInstance().getConfig(true).getOrientationPolicy();
		boolean supportsPortrait = orientation.allowsPortrait(this);
		boolean supportsLandScape = orientation.allowsLandscape(this);

		// The equality also covers the case where neither orientation is allowed. That case falls
		// back to FULL_USER instead of forcing one.
		if (orientation.isUnrestricted() || supportsPortrait == supportsLandScape) {
			// Allow any orientation (of the supported ones)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		} else if (supportsPortrait) {
			// Force portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Force landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Paired with the unregister call at the end of onDestroy.
		EventBus.getInstance().register(this);

		// Get screen size and set limit to image caching
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// The cache limit comes from the longer screen side. A 1080 by 1920 display gives 1920
		// whichever way the device is held.
		ImageLoader.init(getApplicationContext()).setOptions(new ImageOptions.Builder().compressFormat(Bitmap.CompressFormat.JPEG).quality(ImageOptions.Quality.LOW).bitmapConfig(Bitmap.Config.RGB_565).cacheLimit(DeviceNameFormatter.cacheLimitFor(size.x > size.y ? size.x : size.y)).build());

		// After recreation the fragment manager has already restored the fragment under this tag.
		// Reusing it avoids a second copy, and a new one is built only when none is found. With
		// page 1 the start index is 0.
		pagesFragment = (ReaderFragment) getSupportFragmentManager().findFragmentByTag(ReaderFragment.class.getSimpleName());
		if (pagesFragment == null) {
			pagesFragment = ReaderFragment_.newBuilder().withIssueId(issueId).withStartIndex(page - 1).build();
		}

		// Analytics and the transaction run only on a first creation. On recreation the restored
		// fragment is already in root_container.
		if (savedInstanceState == null) {

			System.gc();

			// In case we got this activity intent while showing progress dialog
			dismissProgressDialog();

			// Start analytics for the opened issue
			Issue issue = IssueCache.getInstance().getIssue(issueId);
			if (issue != null) {
				AnalyticsTracker.getInstance().initRead(issue);
			} else {
				Logger.log("WARNING! getCachedIssue returned null! Analytics can't fully init the read now!");
			}

			// This uses replace with no back stack entry, so no popBackStack call in this class
			// removes the page fragment.
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.root_container, pagesFragment, ReaderFragment.class.getSimpleName())
				.commit();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The last page is saved and the shared resources released only when the activity is
		// finishing. System.gc runs on every destroy unless the cleanup throws.
		try {
			if (isFinishing()) {
				if (pagesFragment != null && issueId != null) {
					// getCurrentPosition is zero-based. Adding 1 stores the same 1-based numbering
					// that page uses.
					BookmarkStore.saveLastPage(issueId, pagesFragment.getCurrentPosition() + 1);
				}

				// Reporting analytics
				AnalyticsTracker.getInstance().endRead();

				// Clearing unused resources
				ImageLoader.getInstance().clearCache();
				ImageLoader.getInstance().release();
				CacheCleaner.clean();

				// Clears the error reporter keys set in loadIntentExtras.
				ErrorReporter.getInstance().setKey("IssueId", null);
				ErrorReporter.getInstance().setKey("PageNumber", 0);
				ErrorReporter.getInstance().setKey("CurrentArticleId", null);
			}
			System.gc();
		} catch (Exception e) {
			ErrorReporter.getInstance().recordException(e);
		}
		// This sits outside the try, so unregistering still happens when the cleanup throws.
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onBackPressed() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			// Check for toc
			if (fm != null) {
				// The order decides which overlay closes when several are present: contents, then
				// article text, gallery and web. Each tag doubles as its back stack name.
				// POP_BACK_STACK_INCLUSIVE pops that entry together with every entry above it.
				if (fm.findFragmentByTag(BaseTocFragment.class.getSimpleName()) != null) {
					fm.popBackStack(BaseTocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				} else if (fm.findFragmentByTag(TableOfContentsFragment.class.getSimpleName()) != null) {
					fm.popBackStack(TableOfContentsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				} else if (fm.findFragmentByTag(ArticlePagerFragment.class.getSimpleName()) != null) {
					// Leaving an article view also clears the article id kept for error reports.
					ErrorReporter.getInstance().setKey("CurrentArticleId", null);
					fm.popBackStack(ArticlePagerFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				} else if (fm.findFragmentByTag(ArticleGalleryBaseFragment.class.getSimpleName()) != null) {
					ErrorReporter.getInstance().setKey("CurrentArticleId", null);
					fm.popBackStack(ArticleGalleryBaseFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				} else if (fm.findFragmentByTag(BaseWebFragment.class.getSimpleName()) != null) {
					fm.popBackStack(BaseWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				}
			}
		} catch (Exception e) {
			Logger.exception(e);
			ErrorReporter.getInstance().recordException(e);
		}
		// This point is reached when no overlay was found or an exception was caught. finish is
		// skipped only when hideSearchIfShown returns true.
		if (pagesFragment == null || !pagesFragment.hideSearchIfShown()) {
			finish();
		}
	}

	public void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			issueId = intent.getStringExtra(ISSUE_ID_EXTRA_KEY);
			// A start page above 1 wins over the bookmark, and both default to 1. Example: start 1
			// with bookmark 12 gives 12, while start 5 with bookmark 12 gives 5.
			int bookmarkPage = intent.getIntExtra(BOOKMARK_EXTRA_KEY, 1);
			int startPage = intent.getIntExtra(START_PAGE_EXTRA_KEY, 1);
			page = startPage > 1 ? startPage : bookmarkPage;
			ErrorReporter.getInstance().setKey("IssueId", issueId);
			ErrorReporter.getInstance().setKey("PageNumber", page);
		} else {
			// Without an intent the fields keep their defaults, null and 0.
			ErrorReporter.getInstance().recordException(new Exception("Showing ReaderActivity without providing an intent"));
		}
	}

	public boolean canResolve(Intent intent) {
		// True when at least one activity matches the intent.
		return getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	public void goToPage(final int pageNumber) {
		// Closes the contents first. The jump itself is handed to setSearchVisible as a callback
		// rather than made directly.
		getSupportFragmentManager().popBackStack(TableOfContentsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (pagesFragment != null) {
			pagesFragment.setSearchVisible(false, true, new Runnable() {
				@Override
				public void run() {
					ReaderActivity.this.pagesFragment.goToPage(pageNumber);
				}
			});
		}
	}

	public void goToArticle(final String articleId) {
		getSupportFragmentManager().popBackStack(TableOfContentsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (pagesFragment != null) {
			pagesFragment.setSearchVisible(false, true, new Runnable() {
				@Override
				public void run() {
					ReaderActivity.this.pagesFragment.navigateToArticle(articleId);
				}
			});
		}
	}

	/**
	 * Unlike goToPage, this pops BaseTocFragment and jumps straight away without touching search.
	 * A null page still closes the contents.
	 */
	public void showPageNumber(Integer pageNumber) {
		getSupportFragmentManager().popBackStack(BaseTocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (pageNumber != null && pagesFragment != null) {
			pagesFragment.goToPage(pageNumber);
		}
	}

	/**
	 * Opens the article link as per it's link type.
	 * @param link to open
	 */
	public void openLink(ArticleLink link) {
		if (link == null) {
			return;
		}

		Exception gotError = null;
		// Link types without a case fall out of the switch and do nothing.
		switch (link.getType()) {
			// external links
			case 2:
			case 4:
			case 6:
				String target = link.getTarget();
				// An empty target ends the case with no tracking. A mailto target goes to an email
				// intent, also without tracking.
				if (TextUtils.isEmpty(target)) {
					break;
				}
				if (target.startsWith("mailto:")) {
					MailTo mailTo = MailTo.parse(target);
					startActivity(DeviceNameFormatter.createEmailIntent(
							mailTo.getTo(),
							mailTo.getSubject(),
							mailTo.getBody(),
							mailTo.getCc()));
				} else {
					try {
						// Any web overlay already present is popped first, so at most one is
						// stacked under this tag.
						getSupportFragmentManager()
								.popBackStack(BaseWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
						BaseWebFragment fragment = WebReaderFragment.newBuilder().withUrl(target).build();
						AnalyticsTracker.getInstance().trackLink(link, "External", target);
						// Only the enter and pop-exit animations are set; the other two are 0.
						getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
								.add(R.id.root_container, fragment, BaseWebFragment.class.getSimpleName())
								.addToBackStack(BaseWebFragment.class.getSimpleName())
								.commit();
					} catch (Exception e) {
						gotError = e;
					}
				}
				break;
			// article links
			case 1:
			case 7:
				// The type is passed on so that text and gallery tracking can use different
				// labels.
				openArticleFromLink(link, link.getType());
				break;
			// internal page links
			case 5:
				try {
					String targetPage = link.getTarget();
					// The target must parse as an integer page. Otherwise the link is only logged
					// and reported, with no tracking.
					int pageNumber = Integer.parseInt(targetPage);
					AnalyticsTracker.getInstance().trackLink(link, "Internal", targetPage);
					if (pagesFragment != null) {
						pagesFragment.goToPage(pageNumber);
					}
				} catch (NumberFormatException e) {
					Logger.warning(e);
					ErrorReporter.getInstance().recordException(e);
				}
				break;
			// movies
			case 3:
				// The link is tracked before the choice is made. An app that handles ACTION_VIEW
				// is preferred, and the in-app web fragment is the fallback.
				String movieUrl = link.getTarget();
				AnalyticsTracker.getInstance().trackLink(link, "Movie", movieUrl);
				Intent movieIntent = new Intent(Intent.ACTION_VIEW);
				movieIntent.setData(Uri.parse(movieUrl));
				boolean hasMovieApp = canResolve(movieIntent);
				try {
					if (hasMovieApp) {
						startActivity(movieIntent);
					} else {
						getSupportFragmentManager()
								.popBackStack(BaseWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
						BaseWebFragment fragment = WebReaderFragment.newBuilder().withUrl(movieUrl).build();
						getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
								.add(R.id.root_container, fragment, BaseWebFragment.class.getSimpleName())
								.addToBackStack(BaseWebFragment.class.getSimpleName())
								.commit();
					}
				} catch (Exception e) {
					gotError = e;
				}
				break;
		}

		// Errors from the web and movie branches are gathered here and reported the same way.
		if (gotError != null) {
			Logger.exception(gotError);
			ErrorReporter.getInstance().recordException(gotError);
		}
	}

	public void openArticleGallery(ArticleLink link, String articleId) {
		// Only types 1 and 7 are tracked. Other types still open the gallery.
		if (link.getType() == 1) {
			AnalyticsTracker.getInstance().trackLink(link, "Article Gallery", null);
		} else if(link.getType() == 7) {
			AnalyticsTracker.getInstance().trackLink(link, "Custom Article Gallery", null);
		}

		try {
			getSupportFragmentManager()
					.popBackStack(ArticleGalleryBaseFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

			// The gallery always receives this activity's issueId, not one taken from the link.
			ArticleGalleryBaseFragment fragment = ArticleGalleryFragment.builder().withIds(issueId, articleId).build();

			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
					.add(R.id.root_container, fragment, ArticleGalleryBaseFragment.class.getSimpleName())
					.addToBackStack(ArticleGalleryBaseFragment.class.getSimpleName())
					.commit();
		} catch (Exception e) {
			Logger.exception(e);
			ErrorReporter.getInstance().recordException(e);
		}
	}

	public void openArticleTextMode(ArticleLink link, String articleId) {
		// Tracking has its own try, so a failure there does not stop the fragment from opening.
		try {
			if (link.getType() == 1) {
				AnalyticsTracker.getInstance().trackLink(link, "Article Textmode", null);
			} else if (link.getType() == 7) {
				AnalyticsTracker.getInstance().trackLink(link, "Custom Article Textmode", null);
			}
		}
		catch(Exception e) {
			ErrorReporter.getInstance().recordException(e);
			Logger.exception(e);
		}

		try {
			getSupportFragmentManager()
				.popBackStack(ArticlePagerFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

			ArticlePagerFragment fragment = ArticleTextFragment.builder().withIds(issueId, articleId).build();

			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
					.add(R.id.root_container, fragment, ArticlePagerFragment.class.getSimpleName())
					.addToBackStack(ArticlePagerFragment.class.getSimpleName())
					.commit();
		} catch (Exception e) {
			Logger.exception(e);
			ErrorReporter.getInstance().recordException(e);
		}
	}

	/**
	 * Opens the article either as text or gallery depending on the article's content.
	 * @param link to open.
	 * @param openType the link's type.
	 */
	public void openArticleFromLink(ArticleLink link, int openType) {
		String articleId = link.getArticleId();

		// Each lookup failure below returns silently and opens nothing.
		Issue issue = IssueCache.getInstance().getIssue(issueId);
		if(issue == null) {
			// If we don't have issue, we can't load article anyway.
			return;
		}

		List<XFormArticle> articles = issue.getXFormArticles();
		if(articles == null) {
			return;
		}

		XFormArticle current = null;

		// Linear search in which the first article with a matching id wins.
		for(XFormArticle article : articles) {
			if(article.getId().equals(link.getArticleId())) {
				current = article;
				break;
			}
		}

		// If current articles was not found there was an error in linking.
		if(current == null) {
			return;
		}

		boolean hasImages = !current.getImages().isEmpty();
		boolean hasText = !TextUtils.isEmpty(current.getDescription());

		// Prefer text mode, fall back to the gallery.
		// If none available, don't show article.
		if(hasText) {
			// Text is tried before images. Example: an article with a description and three images
			// opens in text mode.
			openArticleTextMode(link, articleId);
		} else if(hasImages) {
			openArticleGallery(link, articleId);
		}
	}

	public void onFragmentBack(View view) {
		// Pops only the top back stack entry, whichever overlay that is.
		getSupportFragmentManager().popBackStack();
	}

	public void onShareButton(View view) {
		if (view == null) {
			return;
		}
		// The share URL, article id and page are read from tags that were set on the clicked view.
		Object base = view.getTag(R.id.share_url);
		Object articleId = view.getTag(R.id.share_article_id);
		Object tagPage = view.getTag(R.id.share_page);

		if (!(base instanceof String)) {
			return;
		}
		String page = null;
		// A page tag wins. Without one the pager's position plus 1 is used, and without either
		// nothing is shared.
		if (tagPage instanceof Integer) {
			page = String.valueOf(tagPage);
		} else if (pagesFragment != null) {
			page = String.valueOf(pagesFragment.getCurrentPosition() + 1);
		}
		if (page == null) {
			return;
		}

		// Assembling the url for sharing
		String urlPage = ((String) base).replace("{page}", page);
		// Example: base "x/{page}/article/{text_mode_article_id}" with page 4 and article "a1"
		// gives "x/4/article/a1". With no article tag the whole "article/{text_mode_article_id}"
		// is removed, which gives "x/4/".
		String urlArticleBase = "{text_mode_article_id}";
		String urlArticleId = "";
		if (articleId instanceof String) {
			urlArticleId = (String) articleId;
		} else {
			urlArticleBase = "article/{text_mode_article_id}";
		}

		String url = urlPage.replace(urlArticleBase, urlArticleId);

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		try {
			// The chooser has no title. A failure to start is only reported.
			startActivity(Intent.createChooser(sendIntent, null));
		} catch (Exception e) {
			ErrorReporter.getInstance().recordException(e);
		}
	}

	/**
	 * Set in onCreate, either found by tag or newly built. Callers check it for null before use.
	 */
	public ReaderFragment pagesFragment;
}
