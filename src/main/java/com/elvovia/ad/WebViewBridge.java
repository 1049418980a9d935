/*
 * Acts as the in-process backend for ad pages in WebViews. registerWebView installs an
 * InterceptingWebViewClient over one shared WebViewRequestHandler and starts a
 * DocumentViewableChecker. The handler answers marker URLs whose last path part holds URL-encoded
 * JSON, dispatching on its "_" message code. An ad request selects an ad, files it in
 * adsByInstanceId under a fresh instance id, and returns its JSON plus resource URLs that point
 * back at the handler. Later beacon, resource and release messages find the ad through that id
 * until the page releases it, and failures become JSON error bodies rather than exceptions.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.media_config.MediaConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewBridge {

	/**
	 * The handler keeps no per-request state. The instance map it is given is shared with the
	 * bridge and is a ConcurrentHashMap, so request threads can add, read and remove instance ids
	 * at the same time.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static final class WebViewRequestHandler implements WebViewRequestInterceptor {

		private final AtomicReference<MediaConfig> mediaConfigRef;
		final Context context;
		private final AssetCache adRequestHelper;
		private final AdCache adConfigHolder;
		final AdRequester adBeaconSender;
		private final AdApiClient adUrlBuilder;
		private final DeviceInfo adRequestResponder;
		private final Map<String, Ad> adsByInstanceId;
		private final ScreenInfoProvider screenInfoProvider;

		private WebViewRequestHandler(AtomicReference<MediaConfig> mediaConfigRef, Context context,
				AssetCache adRequestHelper, AdCache adConfigHolder, AdRequester adBeaconSender,
				AdApiClient adUrlBuilder, DeviceInfo adRequestResponder,
				Map<String, Ad> adsByInstanceId) {
			this.mediaConfigRef = mediaConfigRef;
			this.context = context;
			this.adRequestHelper = adRequestHelper;
			this.adConfigHolder = adConfigHolder;
			this.adBeaconSender = adBeaconSender;
			this.adUrlBuilder = adUrlBuilder;
			this.adRequestResponder = adRequestResponder;
			this.adsByInstanceId = adsByInstanceId;
			this.screenInfoProvider = AdSdk.getInstance().sessionManager.networkChecker;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
			// The ad script URL is answered with the WebView variant fetched through
			// DeviceInfo, so the page's own URL is never loaded.
			if (url.contains("//cdn.adnetwork.example/adsbynetwork.js")) {
				// serve the WebView variant of the ad script instead
				byte[] fileContents = new byte[0];
				// The body is fetched synchronously inside the intercept call, so the page's
				// script load waits on this fetch.
				ContentBody responseBody = adRequestResponder.request("https://cdn.adnetwork.example/adsbynetworkwv.js");
				// Binary data wins over text; text is encoded as UTF-8. With neither, the script is
				// empty.
				if (responseBody.data != null) {
					fileContents = responseBody.data;
				} else if (responseBody.text != null) {
					fileContents = responseBody.text.getBytes(Charsets.UTF_8);
				}
				InputStream inputstream = new ByteArrayInputStream(fileContents);
				return new WebResourceResponse(
						"text/javascript", "UTF-8", inputstream);
			} else if (!url.contains("_/_fivewv_/_")) {
				return null;
			}
			// The JSON starts two characters after the last slash. For
			// "/_/_fivewv_/_%7B%22_%22%3A2%7D" the last slash is the one before the final "_", so
			// decoding starts at "%7B" and yields {"_":2}, a LOG message. Encoded JSON holds no
			// raw slash, because URLEncoder escapes it.
			String encodedJson = url.substring(url.lastIndexOf('/') + 2);
			String decoded = null;
			try {
				// Decoding and parsing failures are swallowed here and fall through to the
				// invalid-request reply at the end.
				decoded = URLDecoder.decode(encodedJson, "UTF-8");
			} catch (Throwable throwable) {
			}
			if (decoded != null) {
				JSONObject requestJson = null;
				try {
					requestJson = new JSONObject(decoded);
				} catch (Throwable throwable) {
				}
				if (requestJson != null) {
					try {
						// A missing "_" field or an unknown code throws, and the catch below
						// answers with an invalid-request error.
						MessageType messageType = MessageType.fromCode(
								requestJson.getInt("_"));
						switch (messageType) {
						case LOG:
						{
							return emptyResponse();
						}
						case ENV_REQUEST:
						{
							Map<String, Object> response_map = new HashMap<>();

							// The reply carries the ad request built with no extra entries, plus
							// the media ids from the current config. It uses an empty array when
							// there is no config or the config has no ids.
							response_map.put("adRequest", adUrlBuilder.buildAdRequest(new ArrayList<>()));

							MediaConfig cfg = mediaConfigRef.get();
							JSONArray mediaIds;
							if (cfg != null && cfg.mediaIds != null) {
								mediaIds = new JSONArray(cfg.mediaIds);
							} else {
								mediaIds = new JSONArray();
							}
							response_map.put("webViewMediaIds", mediaIds);

							byte[] fileContents = (new JSONObject(response_map)).toString().getBytes(Charsets.UTF_8);
							InputStream inputstream = new ByteArrayInputStream(fileContents);
							return new WebResourceResponse(
									"application/json", "UTF-8", inputstream);
						}
						case AD_REQUEST:
						{
							return handleAdRequest(requestJson);
						}
						case BEACON: {
							return handleBeacon(requestJson);
						}
						case RELEASE_AD: {
							return handleReleaseAd(requestJson);
						}
						case SDK_SPECIFIED: {
							return handleSdkSpecified(requestJson);
						}
						case ERROR: {
							return emptyResponse();
						}
						case PING_GIF: {
							// A constant byte array, returned unchanged for every ping with an
							// image MIME type.
							byte[] file_contents = new byte[] {
								(byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0d, (byte)0x0a, (byte)0x1a,
								(byte)0x0a, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0d, (byte)0x49, (byte)0x48,
								(byte)0x44, (byte)0x52, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00,
								(byte)0x00, (byte)0x00, (byte)0x01, (byte)0x08, (byte)0x04, (byte)0x00, (byte)0x00,
								(byte)0x00, (byte)0xb5, (byte)0x1c, (byte)0x0c, (byte)0x02, (byte)0x00, (byte)0x00,
								(byte)0x00, (byte)0x0b, (byte)0x49, (byte)0x44, (byte)0x41, (byte)0x54, (byte)0x78,
								(byte)0x9c, (byte)0x63, (byte)0xfa, (byte)0xcf, (byte)0x00, (byte)0x00, (byte)0x02,
								(byte)0x07, (byte)0x01, (byte)0x02, (byte)0x9a, (byte)0x1c, (byte)0x31, (byte)0x71,
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x49, (byte)0x45, (byte)0x4e,
								(byte)0x44, (byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82,
							};
							InputStream input_stream = new ByteArrayInputStream(file_contents);
							return new WebResourceResponse("image/gif", "binary", input_stream);
						}
						default:
						{
							return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
						}
						}
					} catch (Throwable throwable) {
						return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
					}
				}
			}
			return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
		}

		/**
		 * Needs "af" and "sl"; if either is missing or invalid, an invalid-request error is
		 * returned before any ad is selected. The reply has the shape {"iid", "ad", "rs"}. In each
		 * "rs" entry, "key" and "r.src" hold the cached file's URL, and "s.src" holds a marker URL
		 * carrying an SDK_SPECIFIED request for the file's local path, which handleSdkSpecified
		 * later serves.
		 */
		private WebResourceResponse handleAdRequest(JSONObject requestJson) {
			FiveAdFormat adFormat = null;
			try {
				adFormat = FiveAdFormat.fromCode(requestJson.getInt("af"));
			} catch (Throwable throwable) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			String slotId = null;
			try {
				slotId = requestJson.getString("sl");
			} catch (Throwable throwable) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			AdRequestId adRequest = createAdRequest(requestJson, slotId, adFormat);
			Result<Ad> remoteAd = adConfigHolder.selectAd(adRequest);
			// A failed selection is reported through sendReport with its error before the error
			// reply is sent.
			if (!remoteAd.success) {
				adBeaconSender.sendReport(adRequest, slotId, remoteAd.error
						, null, null, null, null, null, 0);
				return errorResponse(remoteAd.error);
			}

			Ad ad = remoteAd.value;
			// The random UUID after the ad's prefix makes each request's instance id distinct,
			// even for the same ad. The ad is stored before the reply is built, so later messages
			// can find it by this id.
			String instanceId = ad.idPrefix + UUID.randomUUID().toString();
			adsByInstanceId.put(instanceId, ad);

			// build the ad config response
			try {
				JSONObject adJson = new JSONObject(ad.adJson);
				JSONObject responseJson = new JSONObject();
				responseJson.put("iid", instanceId);
				responseJson.put("ad", adJson);
				JSONArray resourcesJson = new JSONArray();

				Iterable<CachedFile> cachedFilesIter = adRequestHelper.getEntries(ad);
				for (CachedFile entry : cachedFilesIter) {
					JSONObject resourceJson = new JSONObject();
					resourceJson.put("key", entry.url);
					JSONObject sourceJson = new JSONObject();
					JSONObject resourceRequest = new JSONObject();
					resourceRequest.put("_", MessageType.SDK_SPECIFIED.code);
					resourceRequest.put("__", ResourceType.STREAM_SHARED_RESOURCE.code);
					resourceRequest.put("iid", instanceId);
					resourceRequest.put("lp", entry.getPath());
					sourceJson.put("src", buildResourceUrl(resourceRequest));
					resourceJson.put("s", sourceJson);
					JSONObject entry_fill_json = new JSONObject();
					String effectiveFillUrl = entry.url;
					resourceJson.put("r", entry_fill_json);
					entry_fill_json.put("src", effectiveFillUrl);
					resourcesJson.put(resourceJson);
				}
				responseJson.put("rs", resourcesJson);
				byte[] fileContents = responseJson.toString().getBytes(Charsets.UTF_8);
				InputStream inputstream = new ByteArrayInputStream(fileContents);

				return new WebResourceResponse(
						"application/json", "UTF-8", inputstream);
			} catch (Throwable throwable) {
				// Failures while building the reply, such as a bad ad.adJson or a resource URL
				// that cannot be encoded, give WEBVIEW_INVALID_RESPONSE.
				return errorResponse(ErrorCode.WEBVIEW_INVALID_RESPONSE);
			}
		}

		private WebResourceResponse emptyResponse() {
			byte[] fileContents = new byte[0];
			InputStream inputstream = new ByteArrayInputStream(fileContents);
			return new WebResourceResponse("text/plain", "UTF-8", inputstream);
		}

		/**
		 * The body is {"errorCode": n}, where n is the public form of the internal code, as
		 * returned by ErrorCode.toPublicError.
		 */
		private WebResourceResponse errorResponse(ErrorCode errorCode) {
			Map<String, Object> response_map = new HashMap<>();
			response_map.put("errorCode", ErrorCode.toPublicError(errorCode).toInt());

			JSONObject response = new JSONObject(response_map);

			InputStream inputstream = new ByteArrayInputStream(response.toString().getBytes(Charsets.UTF_8));

			return new WebResourceResponse("application/json", "UTF-8", inputstream);
		}

		/**
		 * When "ldr" is absent, AdRequestId.create is used instead of failing the request.
		 */
		private static AdRequestId createAdRequest(JSONObject requestJson, String slotId, FiveAdFormat adFormat) {
			try {
				String ldr = requestJson.getString("ldr");
				return new AdRequestId(ldr, slotId, adFormat);
			} catch (JSONException e) {
				return AdRequestId.create("", slotId, adFormat);
			}
		}

		private WebResourceResponse fileResponse(String path) {
			try {
				// The MIME type comes from the path's extension. A missing file or any other
				// failure gives a STORAGE_ERROR body.
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
				File file = new File(path);
				InputStream inputStream = new FileInputStream(file);
				return new WebResourceResponse(mimeType, "binary", inputStream);
			} catch (Throwable throwable) {
				return errorResponse(ErrorCode.STORAGE_ERROR);
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView webview, WebResourceRequest request)
		{
			try
			{
				// Newer WebViews pass a request object; only its URL is used. Any throwable is
				// reported and answered with null, so the WebView loads the URL itself.
				return shouldInterceptRequest(webview, request.getUrl().toString());
			}
			catch(Throwable throwable)
			{
				ErrorReporter.reportError(throwable);
			}
			return null;
		}

		/**
		 * Wraps the JSON in the same marker form the dispatcher parses, so the URL routes back to
		 * this handler. An encoding failure surfaces as a RuntimeException, which handleAdRequest
		 * catches.
		 */
		private static String buildResourceUrl(JSONObject requestJson) {
			try {
				return "/_/_fivewv_/_" + URLEncoder.encode(requestJson.toString(), "UTF-8");
			} catch (Throwable throwable) {
				throw new RuntimeException(throwable);
			}
		}

		private WebResourceResponse handleSdkSpecified(JSONObject requestJson) {
			ResourceType resourceType = null;
			try {
				resourceType = ResourceType.fromCode(requestJson.getInt("__"));
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}

			// Both resource types are served the same way.
			switch (resourceType) {
			case STREAM_NON_SHARED_RESOURCE:
			case STREAM_SHARED_RESOURCE:
			{
				String instanceId = null, localPath = null;
				try {
					instanceId = requestJson.getString("iid");
					localPath = requestJson.getString("lp");
				} catch (Throwable t) {
					return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
				}
				// The ad must still be registered, so a released instance id gets an error.
				Ad ad = adsByInstanceId.get(instanceId);
				if (ad == null || localPath == null) {
					return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
				}
				// only serve paths that belong to one of the ad's cached files
				Iterable<CachedFile> cachedFilesIter = adRequestHelper.getEntries(ad);
				for (CachedFile entry : cachedFilesIter) {
					// The path must exactly equal one of the ad's cached entries; any other path
					// gets an error, even if a file exists there.
					if (localPath.equals(entry.getPath())) {
						return fileResponse(localPath);
					}
				}
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			}
			return emptyResponse();
		}

		/**
		 * Fields t, sl, af, iid, v, its and pt are all required and read in that order. The first
		 * one missing or invalid gives an invalid-request error, and the instance id must still
		 * map to an ad.
		 */
		private WebResourceResponse handleBeacon(JSONObject requestJson) {
			BeaconType beaconType = null;
			try {
				beaconType = BeaconType.fromCode(requestJson.getInt("t"));
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			String slot_id = null;
			try {
				slot_id = requestJson.getString("sl");
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			FiveAdFormat ad_format = null;
			try {
				ad_format = FiveAdFormat.fromCode(requestJson.getInt("af"));
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			AdRequestId adRequest = createAdRequest(requestJson, slot_id, ad_format);

			String instanceId = null;
			try {
				instanceId = requestJson.getString("iid");
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			int visibilityTmp = 0;
			try {
				visibilityTmp = requestJson.getInt("v");
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			boolean visibility = false;
			// Only 1 counts as visible; 0, 2 or any other value is treated as not visible.
			if (visibilityTmp == 1) {
				visibility = true;
			}
			long beaconTimestamp = 0;
			try {
				beaconTimestamp = requestJson.getLong("its");
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			int play_time = 0;
			try {
				play_time = requestJson.getInt("pt");
			} catch (Throwable t) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			Ad ad = adsByInstanceId.get(instanceId);
			if (ad == null) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			// A redirect is answered at once with an empty body. The beacon URL is built on a new
			// thread, and the user-facing action is then posted to the main looper.
			if (beaconType == BeaconType.REDIRECT) {
				final BeaconType beaconTypeFinal = beaconType;
				final String slotId = slot_id;
				final Ad adFinal = ad;
				final FiveAdFormat adFormat = ad_format;
				final AdRequestId adRequestFinal = adRequest;
				final boolean visibilityFinal = visibility;
				final int playTimeFinal = play_time;
				final long timestampFinal = beaconTimestamp;
				new Thread(new SafeTask() {
					@Override
					final void execute()
					{
						// This flag from adConfigHolder for the slot and ad is passed to
						// buildBeaconUrl.
						boolean connectionRequired = adConfigHolder.isAdFlagged(slotId, adFinal.adId);
						final AdHolder2 adHolder = new AdHolder2(adFinal, adFormat);
						adHolder.setTimestamp(timestampFinal);
						Uri preRedirect = Uri.parse(adUrlBuilder.buildBeaconUrl(adHolder, adRequestFinal, beaconTypeFinal, BeaconMode.NORMAL, visibilityFinal, playTimeFinal, -1.0d, connectionRequired, null, null));
						final Intent beaconIntent = new Intent(Intent.ACTION_VIEW, preRedirect);
						// Needed so that startActivity works from a context that is not an
						// Activity.
						beaconIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SafeTask openBrowser = new SafeTask()
						{
							@Override
							final void execute()
							{
								// The ad's redirect type picks the action. Browser opens the
								// beacon URL, in-WebView does nothing here, BEACON only sends the
								// redirect beacon, and to-app sends that beacon and launches the
								// app URL.
								RedirectType redirectType = adFinal.redirectType;
								if (redirectType == RedirectType.REDIRECT_IN_BROWSER) {
									context.startActivity(beaconIntent);
								} else if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
									// nothing to do for in-WebView redirects
								} else if (redirectType == RedirectType.BEACON) {
									adBeaconSender.sendBeacon(adHolder, adRequestFinal, visibilityFinal, playTimeFinal, -1.0d, BeaconType.REDIRECT, BeaconMode.NORMAL, null, null);
								} else if (redirectType == RedirectType.REDIRECT_TO_APP) {
									String appUrl = adFinal.appUrl;
									if (appUrl == null) {
										// fall back to the browser when there is no app URL
										context.startActivity(beaconIntent);
									} else {
										adBeaconSender.sendBeacon(adHolder, adRequestFinal, visibilityFinal, playTimeFinal, -1.0d, BeaconType.REDIRECT, BeaconMode.NORMAL, null, null);
										try {
											// The app URL is parsed as an intent URI. Clearing the
											// component and selector and adding the browsable
											// category leaves resolution to action, data and
											// category rather than to a component named in the
											// URI. A parse or launch failure falls back to the
											// browser intent.
											Intent appLaunchIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
											appLaunchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
											appLaunchIntent.setComponent(null);
											appLaunchIntent.setSelector(null);
											context.startActivity(appLaunchIntent);
										} catch (Throwable t) {
											context.startActivity(beaconIntent);
										}
									}
								}
							}
						};
						Handler uiHandler = new Handler(Looper.getMainLooper());
						uiHandler.post(openBrowser);
					}
				}).start();
				return emptyResponse();
			}
			// For other beacon types, sendBeacon is called directly. Impression, VIMP and
			// view-through beacons also trigger adBeaconSender.refresh().
			AdHolder2 adHolder = new AdHolder2(ad, ad_format);
			adHolder.setTimestamp(beaconTimestamp);
			adBeaconSender.sendBeacon(adHolder, adRequest, visibility, play_time, -1.0d, beaconType, BeaconMode.NORMAL, null, null);
			if (beaconType == BeaconType.IMPRESSION
			|| beaconType == BeaconType.VIMP
			|| beaconType == BeaconType.VIEW_THROUGH) {
				adBeaconSender.refresh();
			}
			return emptyResponse();
		}

		private WebResourceResponse handleReleaseAd(JSONObject requestJson) {
			try {
				String instanceId = requestJson.getString("iid");
				// Removing an id that is not present still succeeds; only a missing iid field is
				// an error.
				adsByInstanceId.remove(instanceId);
			} catch (Throwable throwable) {
				return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
			}
			return emptyResponse();
		}
	}

	static final String TAG = "com.elvovia.ad.dl";

	final AtomicReference<MediaConfig> mediaConfigRef;
	final Context context;
	final AssetCache adRequestHelper;

	final AdCache adConfigHolder;
	final AdRequester adBeaconSender;

	/**
	 * Created on the first registerWebView call and reused afterwards, so every WebView of this
	 * bridge shares one handler and one instance map.
	 */
	WebViewRequestInterceptor requestInterceptor = null;

	// entries are removed when the WebView sends a release-ad message
	final Map<String, Ad> adsByInstanceId = new ConcurrentHashMap<> ();

	final AdApiClient adUrlBuilder;
	/**
	 * Bound to the main looper; DocumentViewableChecker reschedules itself on this handler.
	 */
	final Handler mainHandler;
	final DeviceInfo adRequestResponder;

	WebViewBridge(AtomicReference<MediaConfig> mediaConfigRef, AssetCache adRequestHelper,
			Context context, AdCache adConfigHolder, AdRequester adBeaconSender,
			AdApiClient adUrlBuilder, DeviceInfo adRequestResponder)
	{
		this.mediaConfigRef = mediaConfigRef;
		this.context = context;
		this.adRequestHelper = adRequestHelper;
		this.adConfigHolder = adConfigHolder;
		this.adBeaconSender = adBeaconSender;
		this.adUrlBuilder = adUrlBuilder;
		this.adRequestResponder = adRequestResponder;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Answers the requests of the page in {@code webView} with the request handler, made once
	 * over this bridge's instance map, and starts telling the page when it is viewable. Main
	 * thread only.
	 */
	void registerWebView(WebView webView) {
		if (requestInterceptor == null) {
			requestInterceptor = new WebViewRequestHandler(mediaConfigRef, context, adRequestHelper,
					adConfigHolder, adBeaconSender, adUrlBuilder, adRequestResponder, adsByInstanceId);
		}
		webView.setWebViewClient(new InterceptingWebViewClient(this, requestInterceptor));
		// The first viewability check runs on a later turn of the main loop.
		mainHandler.post(new DocumentViewableChecker(this, webView));
	}
}
