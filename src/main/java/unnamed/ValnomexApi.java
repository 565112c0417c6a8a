/*
 * Static entry points for the server API. Each method validates its inputs, builds a log tag, and
 * passes RequestHeaders an endpoint path, a Callback2<String> that turns the response body into a
 * typed result, a Runnable that reports an ERROR or empty result, and alternating parameter names
 * and values as strings. In most methods an unparseable body becomes an INVALID_RESPONSE result
 * rather than a null. Call-returning methods give back what RequestHeaders returns, or null when
 * no request is sent; a required callback that is null aborts with a log line.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper over the server API.
 */
public class ValnomexApi {
    /**
     * Log tags and endpoint paths shared by fetchXFormData and unlockFreeIssue.
     */
    private static final String TAG_FETCH_XFORM = "FetchXForm";
    private static final String TAG_FETCH_XFORM_ARTICLES = "FetchXFormArticles";
    private static final String TAG_FETCH_XFORM_CATEGORIES = "FetchXFormCategories";
    private static final String TAG_FETCH_XFORM_HOTSPOTS = "FetchXFormHotspots";
	private static final String TAG_UNLOCK_FREE_ISSUE = "UnlockFreeIssue";

    /**
     * The three XForm endpoints all take the magazine id under PARAM_ID ("id").
     */
    private static final String API_GET_XFORM_ARTICLES = "textModeArticle/findByMagazineId";
    private static final String API_GET_XFORM_CATEGORIES = "textModeArticleCategory/findByMagazineId";
    private static final String API_GET_XFORM_HOTSPOTS = "hotspot/findByMagazineId";
	private static final String API_UNLOCK_FREE_ISSUE = "purchase/addFreeProduct";

    private static final String PARAM_ID = "id";

	/**
	 * Fire-and-forget request: failures are ignored and any response is closed at once, releasing
	 * its body without reading it; null or empty URLs send nothing.
	 */
	public static void pingUrl(String url)
	{
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// enqueue receives an OkHttp Callback directly, unlike the Callback2 and Runnable pair
		// used by the other methods.
		RequestHeaders.enqueue(url, new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
			}

			@Override
			public void onResponse(final Call call, final Response response) {
				response.close();
			}
		});
	}

    /**
     * A null keyword reports null and sends nothing; otherwise the callback gets a parsed
     * MagazineSearchResult, an INVALID_RESPONSE one for bad JSON, or an ERROR one from the
     * Runnable. Example: keyword "news" and limit 20 send keyword=news and limit=20, logged under
     * the tag "FetchSearch[news, 20]".
     */
    public static Call searchMagazine(final Callback2<MagazineSearchResult> onComplete, final String keyword,
                              final int limit) {
        if (keyword == null) {
            if (onComplete != null) {
                onComplete.onResult(null);
            }
            return null;
        }

        // Locale.UK fixes the digit format of %d in the tag.
        String tag = String.format(Locale.UK, "FetchSearch[%s, %d]", keyword, limit);

		// The keyword check comes first, so a null keyword with a null callback returns null
		// without logging.
		if (onComplete == null) {
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return RequestHeaders.callWithParams(tag, "magazine/search", new Callback2<String>() {
			@Override
			public void onResult(final String jsonStr) {
				MagazineSearchResult result =
						DeviceNameFormatter.fromJson(jsonStr, MagazineSearchResult.class);

				// Bad JSON logs the body, or "null" when it is null or empty, before falling back
				// to INVALID_RESPONSE.
				if (result == null) {
					Logger.error(tag, "Returned invalid JSON!: " +
							(TextUtils.isEmpty(jsonStr) ? "null" : jsonStr));

					result = new MagazineSearchResult(MagazineSearchResult.INVALID_RESPONSE);
		}

				onComplete.onResult(result);
	}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(new MagazineSearchResult(MagazineSearchResult.ERROR));
			}
		}, "keyword", keyword, "limit", String.valueOf(limit));
    }

    /**
     * categoryUrl is used as the endpoint path itself, with no parameters. A null URL reports null
     * and sends nothing.
     */
    public static Call fetchCategory(final String categoryUrl, final Callback2<CategoryResult> onComplete) {
        if (categoryUrl == null) {
            if (onComplete != null) {
                onComplete.onResult(null);
            }
            return null;
        }

		String tag = String.format(Locale.UK, "FetchCategory[%s]", categoryUrl);

		if (onComplete == null) {
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

        return RequestHeaders.call(tag, categoryUrl, new Callback2<String>() {
			@Override
			public void onResult(final String s) {
				CategoryResult result = DeviceNameFormatter.fromJson(s, CategoryResult.class);

				// Bad JSON yields an INVALID_RESPONSE CategoryResult, while the Runnable below
				// reports ERROR, so callers can tell the two cases apart.
				if (result == null) {
					Logger.error(tag, "Returned invalid JSON!: " +
							(TextUtils.isEmpty(s) ? "null" : s));

					result = new CategoryResult(CategoryResult.INVALID_RESPONSE);
				}

				onComplete.onResult(result);
	}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(new CategoryResult(CategoryResult.ERROR));
			}
		}
		);
    }

    /**
     * Returns no Call, so the request can't be referenced afterwards; the callback gets the parsed
     * JSONObject, or null both for unparseable JSON and from the Runnable, so null alone doesn't
     * tell which happened.
     */
    public static void fetchGuestAccount(final Callback2<JSONObject> onComplete) {
		if (onComplete == null) {
			Log.e("FetchGuestAccount", "onComplete == null, aborting call");
			return;
		}

        RequestHeaders.call("FetchGuestAccount", "user/createGuestAccount", new Callback2<String>() {
			@Override
			public void onResult(final String s) {
        		try {
					// new JSONObject throws JSONException for text that isn't a JSON object, which
					// the catch turns into a null result.
					onComplete.onResult(new JSONObject(s));
				} catch (JSONException e) {
					Logger.error("FetchGuestAccount", "Returned invalid JSON!: " +
							(TextUtils.isEmpty(s) ? "null" : s));

					onComplete.onResult(null);
        		}
	}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(null);
			}
		});
    }

	/**
	 * Reports false only when an active network exists and says it is not connected; a null
	 * context, or a null NetworkInfo such as when no network is active, yields true.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		if (context == null) {
			return true;
		}

		final ConnectivityManager connectivityManager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return !(networkInfo != null && !networkInfo.isConnected());
	}

    /**
     * A null productId reports null with no request; otherwise the body is wrapped in a
     * NonceResponse, with INVALID_RESPONSE when it isn't a JSON object and ERROR from the
     * Runnable.
     */
    public static Call makeNonce(final Callback2<NonceResponse> onComplete, final String productId) {
		if (productId == null) {
			if (onComplete != null) {
				onComplete.onResult(null);
			}
			return null;
		}

        final String tag = "MakeNonce[" + productId + "]";

		if (onComplete == null) {
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

        return RequestHeaders.callWithParams(tag, "purchase/androidCreateOrder", new Callback2<String>() {
			@Override
			public void onResult(final String s) {
				try {
					onComplete.onResult(new NonceResponse(new JSONObject(s)));
				} catch (JSONException e) {
					Logger.error(tag, "Returned invalid JSON!: " +
							(TextUtils.isEmpty(s) ? "null" : s));

					onComplete.onResult(new NonceResponse(NonceResponse.INVALID_RESPONSE));
				}
	}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(new NonceResponse(NonceResponse.ERROR));
			}
		}, "productId", productId);
    }

	/**
	 * Passes null for both callbacks, so the outcome is not reported to the caller; the page
	 * number goes as a decimal string, e.g. 12 becomes "12".
	 */
	public static void postBookmark(final String issueId, final int bookmark) {
		if (issueId == null) {
			Logger.error("PostBookmark", "issueId == null");
			return;
		}

		RequestHeaders.callWithParams("PostBookmark", "user/updateBookmark", null, null, "magazineId", issueId,
				"page", String.valueOf(bookmark));
	}

	/**
	 * Empty as well as null inputs are rejected, and the callback hears about them synchronously
	 * with INVALID_INPUT before any request; the magazine id goes under "id" and the term under
	 * "keyword".
	 */
	public static Call searchInMagazine(final Callback2<FetchResult<SearchInMagazineModel>> onSearchInMagazineComplete,
										String magazineId, String searchTerm) {
		if (onSearchInMagazineComplete == null) {
			Log.e("SearchInMagazine", "onSearchInMagazineComplete == null, aborting call");
			return null;
		}
		if (TextUtils.isEmpty(magazineId)) {
			Log.e("SearchInMagazine", "magazineId == null or is empty, aborting call");
			onSearchInMagazineComplete.onResult(new FetchResult<>(FetchResult.INVALID_INPUT));
			return null;
		}

		if (TextUtils.isEmpty(searchTerm)) {
			Log.e("SearchInMagazine", "searchTerm == null or is empty, aborting call");
			onSearchInMagazineComplete.onResult(new FetchResult<>(FetchResult.INVALID_INPUT));
			return null;
		}

		return RequestHeaders.callWithParams("SearchInMagazine", "magazine/searchInMagazine",
				new Callback2<String>() {
					@Override
					public void onResult(String jsonStr) {
						FetchResult<SearchInMagazineModel> result =
								DeviceNameFormatter.fromJson(jsonStr, new TypeToken<FetchResult<SearchInMagazineModel>>(){}.getType());
						if (result == null) {
							Logger.error("SearchInMagazine", "Returned invalid JSON!!");
							onSearchInMagazineComplete.onResult(new FetchResult<>(FetchResult.INVALID_RESPONSE));
							return;
						}
						onSearchInMagazineComplete.onResult(result);
					}
		}, new Runnable() {
			@Override
			public void run() {
				onSearchInMagazineComplete.onResult(new FetchResult<>(FetchResult.ERROR));
			}
		}, "id", magazineId, "keyword", searchTerm);
	}

	/**
	 * Flags are sent as "1" or "0": needPageUrls true and needBookmarkPg false send
	 * withAllPageUrls=1 and withBookmark=0. Bad JSON yields an IssueFetchResult with
	 * FetchResult.INVALID_RESPONSE.
	 */
	public static Call findIssueById(final Callback2<IssueFetchResult> onFetchComplete, final String issueId,
								 final boolean needPageUrls, final boolean needBookmarkPg) {
		if (issueId == null) {
			if (onFetchComplete != null) {
				onFetchComplete.onResult(null);
			}
			return null;
		}

		final String tag = String.format(Locale.UK, "FindIssueById[%s]", issueId);

		if (onFetchComplete == null) {
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return RequestHeaders.callWithParams(tag, "magazine/findById", new Callback2<String>() {
			@Override
			public void onResult(final String s) {
	            IssueFetchResult fetchResult = DeviceNameFormatter.fromJson(s, IssueFetchResult.class);

				if (fetchResult == null) {
					Logger.error(tag, "Returned invalid JSON!: " +
							(TextUtils.isEmpty(s) ? "null" : s));

					fetchResult = new IssueFetchResult(FetchResult.INVALID_RESPONSE);
				}

                onFetchComplete.onResult(fetchResult);
	}
		}, new Runnable() {
			@Override
			public void run() {
				onFetchComplete.onResult(new IssueFetchResult(FetchResult.ERROR));
			}
		}, "id", issueId, "withAllPageUrls", String.valueOf(needPageUrls ? 1 : 0),
			"withBookmark", String.valueOf(needBookmarkPg ? 1 : 0));
	}

	/**
	 * Needs non-empty signedData and signature and a non-null noonce; otherwise it logs all three,
	 * reports null and sends nothing. The response string is passed through unparsed, and null
	 * also comes from the Runnable.
	 */
	public static Call verifyPurchase(final Callback2<String> onComplete, final String signedData,
									  final String signature, Long noonce) {
		if (onComplete == null) {
			Log.e("VerifyPurchase", "onComplete == null, aborting call");
			return null;
		}

		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || noonce == null) {
			Log.e("VerifyPurchase", String.format(Locale.UK, "Aborting call [SignedData: %s, Signature: %s, Nonce: %s]",
					signedData == null ? "null" : signedData,
					signature == null ? "null" : signature,
					noonce != null ? String.valueOf(noonce) : "null"));

			onComplete.onResult(null);
			return null;
		}

		return RequestHeaders.callWithParams("VerifyPurchase", "purchase/androidCheckoutOrder",
				new Callback2<String>() {
					@Override
					public void onResult(String jsonStr) {
						Logger.debug("VerifyPurchase", jsonStr == null ? "null" : jsonStr);

						onComplete.onResult(jsonStr);
			}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(null);
			}
		}, "receipt", signedData, "signature", signature, "nonce", String.valueOf(noonce));
	}

    /**
     * Takes no parameters; the body is parsed as ApiResult<ConfigSnapshot> via a TypeToken,
     * falling back to ApiResult.INVALID_RESPONSE, and the Runnable reports ApiResult.ERROR.
     */
    public static Call fetchSettings(final Callback2<ApiResult<ConfigSnapshot>> onComplete)
    {
        if (onComplete == null) {
            Log.e("FetchSettings", "onComplete == null, aborting call");
            return null;
        }

        return RequestHeaders.call("FetchSettings", "settings/index", new Callback2<String>() {
            @Override
            public void onResult(final String jsonStr) {
				final Type typeOfT = new TypeToken<ApiResult<ConfigSnapshot>>(){}.getType();

                ApiResult<ConfigSnapshot> configSnapshotFetchResult = DeviceNameFormatter.fromJson(
                        jsonStr, typeOfT);

                if (configSnapshotFetchResult == null) {
                    Logger.error("FetchSettings", "Returned invalid JSON!: " +
                            (TextUtils.isEmpty(jsonStr) ? "null" : jsonStr));

                    configSnapshotFetchResult = new ApiResult<>(ApiResult.INVALID_RESPONSE);
        }

                onComplete.onResult(configSnapshotFetchResult);
	}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(new ApiResult<>(ApiResult.ERROR));
			}
		});
	}

    /**
     * Same flow as fetchSettings for ApiResult<StoreObject>, except the raw body is first handed
     * to Logger.dump, including when it later fails to parse.
     */
    public static Call fetchStore(final Callback2<ApiResult<StoreObject>> onComplete)
    {
        if (onComplete == null) {
            Log.e("FetchStore", "onComplete == null, aborting call");
            return null;
        }

        return RequestHeaders.call("FetchStore", "store/index", new Callback2<String>() {
            @Override
            public void onResult(String jsonStr) {
				Logger.dump(jsonStr);

                final Type typeOfT = new TypeToken<ApiResult<StoreObject>>(){}.getType();

                ApiResult<StoreObject> result = DeviceNameFormatter.fromJson(jsonStr, typeOfT);

                if (result == null) {
                    Logger.error("FetchStore", "Returned invalid JSON!: " +
                            (TextUtils.isEmpty(jsonStr) ? "null" : jsonStr));

                    result = new ApiResult<>(ApiResult.INVALID_RESPONSE);
                }

                onComplete.onResult(result);
	}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(new ApiResult<>(ApiResult.ERROR));
			}
		});
	}

    /**
     * Starts up to three requests for one magazine, one per non-null callback, each parsed into
     * its own FetchResult list with INVALID_RESPONSE and ERROR fallbacks. The returned array has
     * fixed slots: 0 hotspots, 1 articles, 2 categories, with null where the callback was null;
     * e.g. only fetchXForms set gives {null, call, null}. Returns null without notifying anyone
     * when magazineId is null or all three callbacks are null.
     */
    public static Call[] fetchXFormData(final Callback2<FetchResult<List<ArticleLink>>> fetchHotspots,
                                         final Callback2<FetchResult<List<XFormArticle>>> fetchXForms,
                                         final Callback2<FetchResult<List<Section>>> fetchCategories,
                                        String magazineId) {
        if (magazineId == null) {
            Log.e(TAG_FETCH_XFORM, "id == null, aborting call");
            return null;
        }

		if (fetchHotspots == null && fetchXForms == null && fetchCategories == null) {
			Log.e(TAG_FETCH_XFORM_HOTSPOTS,
					"All 3 onCompleteRunnables are null, aborting call");
			return null;
		}

		Call[] calls = new Call[3];

		// Each request has its own callback and fallbacks, so one failing doesn't change the
		// results the other two report.
		if (fetchHotspots != null) {
			calls[0] = RequestHeaders.callWithParams(TAG_FETCH_XFORM_HOTSPOTS, API_GET_XFORM_HOTSPOTS, new Callback2<String>() {
				@Override
				public void onResult(String jsonStr) {
					final Type typeOfT = new TypeToken<FetchResult<List<ArticleLink>>>(){}.getType();

					FetchResult<List<ArticleLink>> fetchResult = DeviceNameFormatter.fromJson(jsonStr, typeOfT);

					if (fetchResult == null) {
						Logger.error(TAG_FETCH_XFORM_HOTSPOTS, "Returned invalid JSON!: " +
								(TextUtils.isEmpty(jsonStr) ? "null" : jsonStr));

						fetchResult = new FetchResult<>(FetchResult.INVALID_RESPONSE);
					}
						
					fetchHotspots.onResult(fetchResult);
					}
			}, new Runnable() {
				@Override
				public void run() {
					fetchHotspots.onResult(new FetchResult<List<ArticleLink>>(FetchResult.ERROR));
					}
			}, PARAM_ID, magazineId);
		}

		if (fetchXForms != null) {
			calls[1] = RequestHeaders.callWithParams(TAG_FETCH_XFORM_ARTICLES, API_GET_XFORM_ARTICLES, new Callback2<String>() {
				@Override
				public void onResult(String jsonStr) {
					final Type typeOfT =
						new TypeToken<FetchResult<List<XFormArticle>>>(
						){}.getType();

					FetchResult<List<XFormArticle>> fetchResult = DeviceNameFormatter.fromJson(
							jsonStr, typeOfT);

					if (fetchResult == null) {
						Logger.error(TAG_FETCH_XFORM_ARTICLES, "Returned invalid JSON!: " +
								(TextUtils.isEmpty(jsonStr) ? "null" : jsonStr));

						fetchResult = new FetchResult<>(FetchResult.INVALID_RESPONSE);
				}

					fetchXForms.onResult(fetchResult);
					}
			}, new Runnable() {
				@Override
				public void run() {
					fetchXForms.onResult(new FetchResult<List<XFormArticle>>(FetchResult.ERROR));
					}
			}, PARAM_ID, magazineId);
		}

		if (fetchCategories != null) {
			calls[2] = RequestHeaders.callWithParams(TAG_FETCH_XFORM_CATEGORIES, API_GET_XFORM_CATEGORIES, new Callback2<String>() {
				@Override
				public void onResult(String jsonStr) {
					final Type typeOfT = new TypeToken<FetchResult<List<Section>>>(){}.getType();

					FetchResult<List<Section>> fetchResult = DeviceNameFormatter.fromJson(jsonStr,
							typeOfT);

					if (fetchResult == null) {
						Logger.error(TAG_FETCH_XFORM_CATEGORIES, "Returned invalid JSON!: " +
								(TextUtils.isEmpty(jsonStr) ? "null" : jsonStr));

						fetchResult = new FetchResult<>(FetchResult.INVALID_RESPONSE);
				}

					fetchCategories.onResult(fetchResult);
					}
			}, new Runnable() {
				@Override
				public void run() {
					fetchCategories.onResult(new FetchResult<List<Section>>(FetchResult.ERROR));
					}
			}, PARAM_ID, magazineId);
		}

		return calls;
	}

	/**
	 * Reports true only when the body is a JSON object with "code" 100; e.g. {"code":100} gives
	 * true, {"code":200} or a missing code (read as 0) gives false, and malformed JSON is logged
	 * and then gives false. An empty or null issueId reports false with no request.
	 */
	public static Call unlockFreeIssue(final Callback2<Boolean> onComplete, final String issueId) {
		if (onComplete == null) {
			Log.e(TAG_UNLOCK_FREE_ISSUE, "onComplete == null, aborting call");
			return null;
		}

		if (TextUtils.isEmpty(issueId)) {
			Log.e(TAG_UNLOCK_FREE_ISSUE, "productId == null");

			onComplete.onResult(false);
			return null;
		}

		return RequestHeaders.callWithParams(TAG_UNLOCK_FREE_ISSUE, API_UNLOCK_FREE_ISSUE,
				new Callback2<String>() {
					@Override
					public void onResult(String jsonStr) {
						try {
							JSONObject json = new JSONObject(jsonStr);

							int code = json.optInt("code", 0);

							if (code == 100) {
								onComplete.onResult(true);
								return;
							}
						} catch (JSONException e) {
							Logger.exception(e);
						}
						onComplete.onResult(false);
					}
		}, new Runnable() {
			@Override
			public void run() {
				onComplete.onResult(false);
			}
		}, PARAM_ID, issueId);
	}
}
