/*
 * Hosts the store's main screen and routes the layout's click handlers to reading, downloading,
 * deleting or buying issues, opening links, and zooming a cover. onCreate applies the configured
 * orientation, registers with AccountManager as an Observer, and on a fresh start installs the
 * root fragment into root_container. Reading and download requests go through IssueCache, which
 * answers through an IssueCallback or an error Callback2; a cancellable progress dialog covers the
 * wait. Three fields are shared between methods: contentFragment, which gets first say on back
 * presses; expandedCoverView, which expandCover sets and onBackPressed closes; and
 * mCurrentAnimator, the zoom animation now running. update() reapplies the orientation whenever
 * AccountManager reports a new config.
 */
package com.valnomex.whitelabel.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.moped.R;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import unnamed.Callback2;
import unnamed.AccountManager;
import unnamed.AnalyticsInit;
import unnamed.AnalyticsTracker;
import unnamed.BillingManager;
import unnamed.CategoryFragment;
import unnamed.CommandDispatcher;
import unnamed.DeviceNameFormatter;
import unnamed.ConfigSnapshot;
import unnamed.ErrorReporter;
import unnamed.ExternalLinkLoader;
import unnamed.GalleryFragment;
import unnamed.BaseMainFragment;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.IssueCallback;
import unnamed.LicenseManager;
import unnamed.LinkOpener;
import unnamed.LoadingEvent;
import unnamed.Logger;
import unnamed.MainFragment;
import unnamed.OrientationPolicy;
import unnamed.PurchaseManager;
import unnamed.StoreFetchManager;

/**
 * update() receives AccountManager notifications for as long as the activity is registered, from
 * onCreate until onDestroy.
 */
public class MainActivity extends BaseActivity implements Observer {
  public final String logTag = "MainActivity";

  /**
   * The zoom-in or zoom-out AnimatorSet that is running, or null when none is. It is cancelled
   * before another one starts so that two sets never drive the same view properties.
   */
  public Animator mCurrentAnimator;
  public ExternalLinkLoader externalLinkLoader;
  /**
   * Found by tag after the activity is recreated, otherwise built new. onBackPressed lets it
   * handle back presses before the default handling runs.
   */
  public BaseMainFragment contentFragment;
  /**
   * Stays null until expandCover runs for the first time. onBackPressed closes the cover only
   * while this view is VISIBLE.
   */
  public WrapContentDraweeView expandedCoverView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both orientations allowed, or neither, gives FULL_USER. Only one allowed locks the screen to
    // it; for example, portrait true and landscape false gives SCREEN_ORIENTATION_PORTRAIT.
    OrientationPolicy orientationPolicy = AccountManager.getInstance().getConfig(true).getOrientationPolicy();
    boolean canPortrait = orientationPolicy.allowsPortrait(this);
    boolean canLandscape = orientationPolicy.allowsLandscape(this);
    if (canPortrait && !canLandscape) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (!canPortrait && canLandscape) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    AccountManager.getInstance().addObserver(this);

    if (externalLinkLoader == null) {
      externalLinkLoader = new ExternalLinkLoader(this);
    }

    // After recreation the FragmentManager has already restored the tagged fragment, so reusing it
    // avoids building a second copy.
    contentFragment = (BaseMainFragment) getSupportFragmentManager().findFragmentByTag(BaseMainFragment.class.getSimpleName());
    if (contentFragment == null) {
      contentFragment = MainFragment.newCreator().build();
    }
    // These steps run on a fresh start only. On a restore the saved fragment state already holds
    // the fragment, and committing it again would stack a duplicate.
    if (savedInstanceState == null) {
      StoreFetchManager.getInstance().refetch();
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.root_container, contentFragment, BaseMainFragment.class.getSimpleName()).commit();
      // Only the presence of the "first_run" key is checked, not its value. The first launch
      // writes it, so every later launch reports "No".
      if (!AccountManager.getInstance().getPreferences().contains("first_run")) {
        AccountManager.getInstance().getPreferences().edit().putBoolean("first_run", false).apply();
        AnalyticsTracker.getInstance()
            .sendEvent(new HitBuilders.EventBuilder(
                "App Started", "First Time?").setLabel("Yes").build());
      } else {
        AnalyticsTracker.getInstance()
            .sendEvent(new HitBuilders.EventBuilder("App Started", "First Time?").setLabel
                ("No").build());
      }
      PurchaseManager.getInstance().attach(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LicenseManager.getInstance().deleteObserver(this);
    AccountManager.getInstance().deleteObserver(this);
    // isFinishing is false on a configuration change. Issues are saved and the shared services
    // released only when the activity is really closing.
    if (isFinishing()) {
      IssueCache.getInstance().saveAllIssues();
      // clearCache affects the app-wide WebView cache, so a temporary WebView on the application
      // context is enough; true also removes disk files. destroy frees the temporary view.
      WebView webView = new WebView(getApplicationContext());
      webView.clearCache(true);
      webView.destroy();
      AnalyticsInit.getInstance().release();
      BillingManager.getInstance().release();
    }
  }

  /* Event Handlers */

  public void onIssueCoverClicked(View v) {
    // Views that carry no Magazine under R.id.magazine_object are ignored.
    Magazine issue = (Magazine) v.getTag(R.id.magazine_object);
    if (issue == null) return;

    // The order matters. An owned issue opens; otherwise a free issue, or any issue when cover
    // purchase is on, starts a purchase; otherwise the cover zooms, except for search results.
    if (issue.isOwned()) {
      readIssue(issue);
    } else if (AccountManager.getInstance().getConfig(true).isCoverPurchaseEnabled() || issue.isFree()) {
      purchaseMagazine(issue);
    } else if (issue.getClass() != SearchMagazine.class) {
      expandCover((SimpleDraweeView) v, issue.getHighResCoverUrl());
    }
  }

  public void onBannerClicked(View v) {
    String url = (String) v.getTag();
    // A null or empty URL tag does nothing. startActivity throws when no app can handle the
    // intent, and that exception is logged and reported instead of crashing.
    if (TextUtils.isEmpty(url)) return;
    AnalyticsTracker.getInstance().trackBannerClick();
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
    } catch (Exception e) {
      Logger.logException(e);
      ErrorReporter.getInstance().recordException(e);
    }
  }

  public void onStoreButtonClicked(View v) {
    String type = (String) v.getTag(R.id.button_type);
    if (type == null) return;

    // The button_type tag selects the behavior. Any type other than "subscription" or "external"
    // does nothing.
    if (type.equals("subscription")) {
      Buttons btn = (Buttons) v.getTag(R.id.button_value);
      if (btn == null) return;

      final List<Subscription> subscriptions = btn.getSubscriptions();
      if (subscriptions == null || subscriptions.isEmpty()) return;
      // Tablets get a PopupMenu anchored to the button, and phones get a bottom sheet; both show
      // the same items.
      if (DeviceNameFormatter.isTablet(this)) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Item ids are subscription indexes. The cancel item's id equals the list size, so it
            // fails this check and returns false; for example, with 2 subscriptions, ids 0 and 1
            // buy and id 2 cancels.
            if (item.getItemId() < subscriptions.size()) {
              purchaseSubscription(subscriptions.get(item.getItemId()));
              return true;
            }
            return false;
          }
        });
        for (int i = 0; i < subscriptions.size(); i++) {
          // Each row fills the buy_subscription_format string with the subscription's amount and
          // its Android price, using the UK locale.
          popupMenu.getMenu().add(0, i, 0, String.format(Locale.UK, getResources().getString(R.string.buy_subscription_format), subscriptions.get(i).getAmount(), subscriptions.get(i).getAndroidPrice()));
        }
        // Added after the loop, so size() here equals subscriptions.size(). That keeps the cancel
        // item outside the index range that the listener treats as a purchase.
        popupMenu.getMenu().add(1, popupMenu.getMenu().size(), 0, getString(R.string.cancel));
        popupMenu.show();
      } else {
        BottomSheet dialog = new BottomSheet.Builder(this)
            .listener(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Same index mapping as the popup: a which value at or past the list size, the
                // cancel row, does nothing.
                if (which < subscriptions.size()) {
                  purchaseSubscription(subscriptions.get(which));
                }
              }
            })
            .build();
        for (int i = 0; i < subscriptions.size(); i++) {
          dialog.getMenu().add(0, i, 0, String.format(Locale.UK, getResources().getString(R.string.buy_subscription_format), subscriptions.get(i).getAmount(), subscriptions.get(i).getAndroidPrice()));
        }
        dialog.getMenu().add(1, dialog.getMenu().size(), 0, getString(R.string.cancel));
        dialog.show();
      }
    } else if (type.equals("external")) {
      ExternalButton btn = (ExternalButton) v.getTag(R.id.button_value);
      if (btn == null) return;
      // The "cmd:" prefix is matched case-insensitively, but the original URL is passed on.
      // Pre-caching is the inverse of the button's doNotPreCache flag.
      if (btn.getUrl().toLowerCase().startsWith("cmd:")) {
        CommandDispatcher.getInstance().dispatch(btn.getUrl(), this);
      } else {
        LinkOpener.open(this, btn.getUrl(), getString(R.string.cancel), btn.getUseSimpleBrowser(), !btn.getDoNotPreCache(), btn.getZoomControlsEnabled(), false, false);
      }
    }
  }

  public void onCategoryMoreButtonClicked(View v) {
    String categoryId = (String) v.getTag();
    if (categoryId == null) return;
    try {
      if (getSupportFragmentManager().findFragmentByTag(CategoryFragment.class.getSimpleName()) != null)
        // To prevent stacking of fragments on onBack screen.
        getSupportFragmentManager().popBackStackImmediate(CategoryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      CategoryFragment fragment = GalleryFragment.newBuilder()
          .setCategoryId(categoryId).build();
      // The fragment is added over the main fragment rather than replacing it, so back returns to
      // the main screen. The back-stack name matches the tag popped above, and the custom
      // animations enter from the left and exit to the right on pop.
      getSupportFragmentManager().beginTransaction()
          .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
          .add(R.id.root_container, fragment, CategoryFragment.class
              .getSimpleName())
          .addToBackStack(CategoryFragment.class.getSimpleName())
          .commit();
    } catch (Exception e) {
      Logger.logException(e);
      ErrorReporter.getInstance().recordException(e);
    }
  }

  @Override
  public void onStart() {
    // The license check and the billing connection run before super.onStart. The account is
    // refreshed when returning from the background, unless a refresh is already in flight.
    LicenseManager.getInstance().checkLicense();
    BillingManager.getInstance().connect(this);
    if (MainApplication.isInBackground()) {
      if (!AccountManager.getInstance().isRefreshing()) {
        AccountManager.getInstance().refresh();
      }
    }
    super.onStart();
    PurchaseManager.getInstance().attach(this);
    // getConfig(false) can return null when no config is loaded yet, and the session is updated
    // only when one exists.
    if (AccountManager.getInstance().getConfig(false) != null) {
      AnalyticsTracker.getInstance().updateSession();
    }
  }

  @Override
  public void onBackPressed() {
    // Back is handled in priority order: a visible WebViewFragment is hidden, then an open zoomed
    // cover shrinks, then contentFragment may consume the press, and only then does the default
    // handling run. If contentFragment is null, the press does nothing.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fr : fragments) {
        if (fr != null && fr.isVisible() && fr instanceof WebViewFragment) {
          ((WebViewFragment) fr).hideViewOnMainThread(false);
          return;
        }
      }
    }
    if (expandedCoverView != null && expandedCoverView.getVisibility() == View.VISIBLE) {
      // callOnClick runs the shrink listener that expandCover installed, so back closes the cover
      // with the same animation as a tap.
      expandedCoverView.callOnClick();
      return;
    }
    if (contentFragment != null && !contentFragment.handleBackPressed()) {
      super.onBackPressed();
    }
  }

  public void readIssue(final Magazine issue) {
    // A one-element array lets the anonymous callbacks change the flag. Cancelling the dialog sets
    // it, so a later result only dismisses the dialog and opens nothing.
    final boolean[] isCancelled = {false};
    showProgressDialog(null, null, new Runnable() {
      @Override
      public void run() {
        isCancelled[0] = true;
        dismissProgressDialog();
      }
    });
    IssueCache.getInstance().orderIssue(issue, 7, new IssueCallback() {
      @Override
      public void onIssue(Issue issueObj) {
        dismissProgressDialog();
        if (isCancelled[0]) return;
        issueObj.startDownload();
        // The reader opens at the saved bookmark, except for search results, which open at the
        // page that matched.
        int page = issueObj.getBookmark().getPage();
        // For search results
        if (issue instanceof SearchMagazine) {
          page = ((SearchMagazine) issue).getPage();
        }
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to a reader already at the top of the stack
        // instead of stacking a second one.
        ReaderActivity_.builder(MainActivity.this)
            .stringExtra(ReaderActivity.ISSUE_ID_EXTRA_KEY, issueObj.getId())
            .intExtra(ReaderActivity.BOOKMARK_EXTRA_KEY, page)
            .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .start();
        dismissProgressDialog();
      }
    }, new Callback2<String>() {
      @Override
      public void onResult(String errorMsg) {
        dismissProgressDialog();
        if (isCancelled[0]) return;
        // An empty or null error means no message from the server, so the generic no-connection
        // alert is shown; otherwise the server's text is shown.
        if (TextUtils.isEmpty(errorMsg)) {
          showAlertMessage(R.string.no_internet_connection);
        } else {
          showAlertText(null, errorMsg);
        }
      }
    });
  }

  /**
   * Same flow as readIssue, but the issue is looked up by id. A non-null page overrides the
   * bookmark; null keeps the bookmark.
   */
  public void readIssueById(final String issueId, final Integer page) {
    final boolean[] isCancelled = {false};
    showProgressDialog(null, null, new Runnable() {
      @Override
      public void run() {
        isCancelled[0] = true;
        dismissProgressDialog();
      }
    });
    IssueCache.getInstance().orderIssueById(issueId, 7, new IssueCallback() {
      @Override
      public void onIssue(Issue issue) {
        dismissProgressDialog();
        if (isCancelled[0]) return;
        issue.startDownload();
        int pageToOpen = issue.getBookmark().getPage();
        if (page != null) {
          pageToOpen = page;
        }
        ReaderActivity_.builder(MainActivity.this)
            .stringExtra(ReaderActivity.ISSUE_ID_EXTRA_KEY, issue.getId())
            .intExtra(ReaderActivity.BOOKMARK_EXTRA_KEY, pageToOpen)
            .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .start();
        dismissProgressDialog();
      }
    }, new Callback2<String>() {
      @Override
      public void onResult(String errorMsg) {
        dismissProgressDialog();
        if (isCancelled[0]) return;
        if (TextUtils.isEmpty(errorMsg)) {
          showAlertMessage(R.string.no_internet_connection);
        } else {
          showAlertText(null, errorMsg);
        }
      }
    });
  }

  /**
   * The Runnable is built first so it can either run straight away or be handed to the
   * confirmation prompt.
   */
  public final void startDownload(String issueId) {
    Runnable download = new Runnable() {
      @Override
      public void run() {
        IssueCache.getInstance().orderIssueById(issueId, 6, new IssueCallback() {
          @Override
          public void onIssue(Issue issue) {
            issue.startDownload();
          }
        }, new Callback2<String>() {
          @Override
          public void onResult(String errorMsg) {
            if (TextUtils.isEmpty(errorMsg)) {
              showAlertResources(null, R.string.no_internet_connection);
            } else {
              showAlertText(null, errorMsg);
            }
          }
        });
      }
    };
    Issue issue = IssueCache.getInstance().getIssue(issueId);
    // The user confirms only when there is no cached issue or nothing has been downloaded
    // (progress 0). A started download resumes without asking.
    if (issue == null || issue.getProgress() == 0) {
      DeviceNameFormatter.confirmDownload(this, download);
    } else {
      download.run();
    }
  }

  public void onIssueButtonClicked(final View v) {
    final Magazine issue = (Magazine) v.getTag(R.id.magazine_object);
    if (issue == null) return;

    switch (v.getId()) {
      case R.id.issue_more_button -> {
        Issue issueObj = IssueCache.getInstance().getIssue(issue.getId());
        // The issue counts as complete when nothing is downloading and progress equals
        // getEndPage() * 3; for example, endPage 10 and progress 30. A complete issue offers
        // deletion, a partial or active one shows the menu, and an untouched one falls through to
        // startDownload.
        if (issueObj != null && (issueObj.isDownloading() || issueObj.getProgress() != 0)) {
          if (issueObj.isDownloading() || issueObj.getProgress() != issueObj.getEndPage() * 3) {
            showIssueMenu(v, issue);
          } else {
            showConfirmDialog(issueObj);
          }
          return;
        }
        startDownload(issue.getId());
      }
      case R.id.issue_purchase_button -> purchaseMagazine(issue);
      case R.id.issue_read_button -> readIssue(issue);
    }
  }

  public boolean onIssueLongClick(View v) {
    Magazine issue = (Magazine) v.getTag(R.id.magazine_object);
    // Returning false leaves a long press on an unowned issue unconsumed, so no menu appears.
    if (issue != null && issue.isOwned()) {
      showIssueMenu(v, issue);
      return true;
    }

    return false;
  }

  public void showIssueMenu(View view, final Magazine issue) {
    if (issue == null) return;

    final String issueId = issue.getId();
    if (issueId == null) return;

    PopupMenu popupMenu = new PopupMenu(this, view);
    Menu menu = popupMenu.getMenu();
    final Issue issueObj = IssueCache.getInstance().getIssue(issueId);

    // Item ids: 0 pauses, 1 downloads, 2 deletes, -1 cancels. Download is offered when nothing is
    // downloading and the issue is not complete, including when it is not cached.
    if (issueObj != null && issueObj.isDownloading()) {
      menu.add(0, 0, 0, R.string.more_pause);
    } else if (issueObj == null || issueObj.getProgress() != issueObj.getEndPage() * 3) {
      menu.add(0, 1, 0, R.string.more_download);
    }

    // Delete is offered only once something is downloaded. Its label comes from config when
    // non-empty, otherwise from the default string.
    if (issueObj != null && issueObj.getProgress() != 0) {
      ConfigSnapshot config = AccountManager.getInstance().getConfig(true);

      String deleteText = config.getDeleteText();
      if (TextUtils.isEmpty(deleteText)) {
        deleteText = getString(R.string.more_delete);
      }
      menu.add(0, 2, 0, deleteText);
    }

    menu.add(0, -1, 0, R.string.cancel);

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case 0 -> {
            if (issueObj != null && issueObj.isDownloading()) {
              issueObj.stopDownload();
            }
          }
          case 1 -> startDownload(issueId);
          // Deleting first orders the issue through the cache to get an Issue object, then asks
          // for confirmation. No error callback is given.
          case 2 -> IssueCache.getInstance().orderIssue(issue, 2, new IssueCallback() {
            @Override
            public void onIssue(Issue issue) {
              showConfirmDialog(issue);
            }
          }, null);
        }
        // Every item, cancel included, is reported as handled.
        return true;
      }
    });

    popupMenu.show();
  }

  public void showConfirmDialog(final Issue issue) {
    // The title and message are set only when config supplies non-empty text; otherwise the dialog
    // shows just the yes and no buttons.
    ConfigSnapshot config = AccountManager.getInstance().getConfig(true);
    String deleteTitle = config.getDeleteTitle();
    String deleteMessage = config.getDeleteMessage();

    AlertDialog.Builder builder = new AlertDialog.Builder(
        new ContextThemeWrapper(this, R.style.DarkAlertDialog))
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            issue.delete();
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

    if (!TextUtils.isEmpty(deleteTitle)) {
      builder.setTitle(deleteTitle);
    }
    if (!TextUtils.isEmpty(deleteMessage)) {
      builder.setMessage(deleteMessage);
    }

    builder.show();
  }

  @Override
  public void update(Observable observable, Object data) {
    if (data instanceof LoadingEvent) {
      LoadingEvent event = (LoadingEvent) data;
      // Events of type 2 are ignored. Every other LoadingEvent refreshes the analytics session
      // and, when it carries a config, reapplies the same orientation rule as onCreate.
      if (event.getType() == 2) return;
      AnalyticsTracker.getInstance().updateSession();
      if (event.getConfig() != null) {
        ConfigSnapshot config = event.getConfig();
        OrientationPolicy orientationPolicy = config.getOrientationPolicy();
        boolean canPortrait = orientationPolicy.allowsPortrait(this);
        boolean canLandscape = orientationPolicy.allowsLandscape(this);
        if (canPortrait && !canLandscape) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (!canPortrait && canLandscape) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
      }
    }
  }

  public final void purchaseMagazine(final Magazine item) {
    if (item == null) return;
    final Runnable runPurchase = new Runnable() {
      @Override
      public void run() {
        PurchaseManager.getInstance().purchaseMagazine(item);
      }
    };

    ConfigSnapshot config = AccountManager.getInstance().getConfig(true);
    boolean isBillingEnable = config.isBillingEnabled();
    String currentSubscription = config.getCurrentSubscription();
    // A purchase is routed through the subscription prompt only when billing is on, a current
    // subscription is configured, and no license is held. The prompt receives runPurchase;
    // otherwise the purchase starts at once.
    if (isBillingEnable && !TextUtils.isEmpty(currentSubscription) && !LicenseManager.getInstance().isLicensed()) {
      LinkOpener.showSubscriptionPrompt(this, getString(R.string.cancel), true, runPurchase);
    } else {
      runPurchase.run();
    }
  }

  public final void purchaseSubscription(final Subscription subscription) {
    if (subscription == null) return;
    final Runnable runPurchase = new Runnable() {
      @Override
      public void run() {
        PurchaseManager.getInstance().purchaseSubscription(subscription);
      }
    };

    ConfigSnapshot config = AccountManager.getInstance().getConfig(true);
    boolean isBillingEnable = config.isBillingEnabled();
    String currentSubscription = config.getCurrentSubscription();
    // Same gate as purchaseMagazine, applied to a subscription purchase.
    if (isBillingEnable && !TextUtils.isEmpty(currentSubscription) && !LicenseManager.getInstance().isLicensed()) {
      LinkOpener.showSubscriptionPrompt(this, getString(R.string.cancel), true, runPurchase);
    } else {
      runPurchase.run();
    }
  }

  public final void expandCover(SimpleDraweeView expandFromView, String highResCoverUrl) {
    // A running zoom is cancelled so that its end listener does not later overwrite
    // mCurrentAnimator after the new set is stored.
    if (mCurrentAnimator != null) {
      mCurrentAnimator.cancel();
    }

    final View backFadeView = findViewById(R.id.back_fade);

    expandedCoverView = (WrapContentDraweeView) findViewById(R.id.expanded_cover);
    // A zero fade and the thumbnail as placeholder show the small image at once while the
    // high-resolution URL loads.
    expandedCoverView.getHierarchy().setFadeDuration(0);
    expandedCoverView.getHierarchy().setPlaceholderImage(expandFromView.getDrawable());
    expandedCoverView.setImageURI(highResCoverUrl);

    final Rect startBounds = new Rect();
    final Rect finalBounds = new Rect();
    final Point globalOffset = new Point();

    // Both rectangles start in window coordinates. Shifting them by main_view's global offset
    // makes them relative to main_view, the frame used for the X and Y animations.
    expandFromView.getGlobalVisibleRect(startBounds);
    findViewById(R.id.main_view)
        .getGlobalVisibleRect(finalBounds, globalOffset);
    startBounds.offset(-globalOffset.x, -globalOffset.y);
    finalBounds.offset(-globalOffset.x, -globalOffset.y);

    float startScale;
    // The start rectangle is widened or heightened to the final aspect ratio so one uniform scale
    // maps one onto the other. Example: start 100x150, final 1000x1800: final ratio 0.556 < 0.667,
    // so startScale = 100/1000 = 0.1, startHeight = 180, and deltaHeight = 15 gives a 100x180
    // start. Rect fields are int, so these compound assignments truncate the float.
    if ((float) finalBounds.width() / finalBounds.height()
        > (float) startBounds.width() / startBounds.height()) {
      startScale = (float) startBounds.height() / finalBounds.height();
      float startWidth = startScale * finalBounds.width();
      float deltaWidth = (startWidth - startBounds.width()) / 2;
      startBounds.left -= deltaWidth;
      startBounds.right += deltaWidth;
    } else {
      startScale = (float) startBounds.width() / finalBounds.width();
      float startHeight = startScale * finalBounds.height();
      float deltaHeight = (startHeight - startBounds.height()) / 2;
      startBounds.top -= deltaHeight;
      startBounds.bottom += deltaHeight;
    }

    expandedCoverView.setVisibility(View.VISIBLE);

    // A top-left pivot makes scaling grow from the animated X/Y position, so left/top and scale
    // together match the bounds.
    expandedCoverView.setPivotX(0f);
    expandedCoverView.setPivotY(0f);

    // The backdrop starts transparent and fades in alongside the zoom.
    backFadeView.setAlpha(0f);
    backFadeView.setVisibility(View.VISIBLE);

    AnimatorSet set = new AnimatorSet();
    set
        .setDuration(150)
        .setInterpolator(new DecelerateInterpolator());

    // Over 150 ms with deceleration, the cover moves from the start to the final top-left, scales
    // from startScale to 1, and the backdrop goes from alpha 0 to 1.
    set.play(ObjectAnimator.ofFloat(expandedCoverView, View.X, startBounds.left,
        finalBounds.left))
        .with(ObjectAnimator.ofFloat(expandedCoverView, View.Y, startBounds.top,
            finalBounds.top))
        .with(ObjectAnimator.ofFloat(expandedCoverView, View.SCALE_X, startScale,
            1f))
        .with(ObjectAnimator.ofFloat(expandedCoverView, View.SCALE_Y, startScale,
            1f))
        .with(ObjectAnimator.ofFloat(backFadeView, View.ALPHA, 0f, 1f));
    // Clearing the field on both end and cancel keeps it null whenever no zoom is running.
    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        mCurrentAnimator = null;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        mCurrentAnimator = null;
      }
    });
    set.start();
    mCurrentAnimator = set;

    // Final copies let the click listener replay the reverse animation to the same start geometry.
    final float startScaleFinal = startScale;
    final Rect startBoundsFinal = startBounds;
    // A tap, or onBackPressed through callOnClick, shrinks the cover back into its thumbnail.
    expandedCoverView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mCurrentAnimator != null) {
          mCurrentAnimator.cancel();
        }

        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        AnimatorSet set = new AnimatorSet();
        // Single-value ofFloat animates from each property's current value, so a shrink that
        // interrupts a half-finished zoom starts from where the view is.
        set.play(ObjectAnimator.ofFloat(expandedCoverView, View.X, startBoundsFinal.left))
            .with(ObjectAnimator.ofFloat(expandedCoverView, View.Y, startBoundsFinal.top))
            .with(ObjectAnimator.ofFloat(expandedCoverView, View.SCALE_X,
                startScaleFinal))
            .with(ObjectAnimator.ofFloat(expandedCoverView, View.SCALE_Y,
                startScaleFinal))
            .with(ObjectAnimator.ofFloat(backFadeView, View.ALPHA, 1f, 0f));
        set.setDuration(150);
        set.setInterpolator(new DecelerateInterpolator());
        // End and cancel both hide the cover and reset the backdrop, so even an interrupted shrink
        // leaves no overlay on screen.
        set.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            expandedCoverView.setVisibility(View.GONE);
            mCurrentAnimator = null;
            backFadeView.setAlpha(0f);
            backFadeView.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            expandedCoverView.setVisibility(View.GONE);
            mCurrentAnimator = null;
            backFadeView.setAlpha(0f);
            backFadeView.setVisibility(View.GONE);
          }
        });
        set.start();
        mCurrentAnimator = set;
      }
    });
  }
}
