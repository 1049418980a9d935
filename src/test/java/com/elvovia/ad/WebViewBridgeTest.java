/*
 * Checks the SDK's bridge to a WebView page under Robolectric. setUp serves ad 7 with an idPrefix
 * and adJson, waits until the ad and both its files are cached, registers a WebView that fills a
 * visible activity and keeps the client the SDK installed. Page requests are URLs made of the
 * server base, MARKER and URL-encoded JSON; they are passed straight to shouldInterceptRequest,
 * and the replies are read back as bytes or JSON. The first test goes through an ad request, two
 * beacons, streaming and release. The second sends malformed requests that must each get
 * INTERNAL_ERROR, except an unknown slot, which gets BAD_SLOT_ID.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.beacon.BeaconType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** A page in a handed-over WebView gets ads, sends beacons and streams cached files. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    /**
     * The path prefix that turns an intercepted URL into a request to the SDK; ask(JSONObject)
     * appends the encoded JSON after it, and URLs without it get null.
     */
    private static final String MARKER = "/_/_fivewv_/_";
    private AdServerStub server;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSdk();
        server = AdTestSupport.startServer();
        // The idPrefix "wv-" must start the iid the page receives, and the html in adJson comes
        // back as the reply's ad.html.
        JSONObject ad = AdTestSupport.videoAd(server, 7)
                .put("idPrefix", "wv-").put("adJson", new JSONObject().put("html", "<p>ad</p>"));
        // The ads are in place before AdSdk.initialize, which the cache wait below relies on.
        AdTestSupport.serveAds(server, new JSONArray().put(ad), FiveAdFormat.IN_FEED.code);
        final AdSdk sdk = AdSdk.initialize(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1"));
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sdk.sessionManager.adCache.getCachedAdIds().contains(new AdId(7, 1))
                        && cached(sdk, "movie7.mp4") && cached(sdk, "poster7.png");
            }
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        webView = new WebView(activity.get());
        activity.get().setContentView(webView);
        activity.start().resume().visible();
        // Robolectric's WebView ignores layout (its provider sets no frame): give it its parent's size.
        View parent = (View) webView.getParent();
        webView.setRight(parent.getWidth());
        webView.setBottom(parent.getHeight());
        sdk.registerWebView(webView);
        // The SDK's own client is taken after registerWebView and driven directly; no page is ever
        // loaded.
        client = shadowOf(webView).getWebViewClient();
    }

    private boolean cached(AdSdk sdk, String name) {
        AdResource resource = new AdResource();
        resource.url = server.baseUrl() + "/media/" + name;
        resource.preload = true;
        CachedFile file = sdk.sessionManager.assetCache.getEntry(resource);
        // A missing entry and a partly written file both count as not cached yet.
        return file != null && file.isFullyCached();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AdTestSupport.resetSdk();
    }

    private WebResourceResponse ask(String url) {
        return client.shouldInterceptRequest(webView, server.baseUrl() + url);
    }

    private WebResourceResponse ask(JSONObject request) throws Exception {
        // URL-encoding keeps the JSON's braces, quotes and spaces valid in a URL; the SDK must
        // decode it, and an invalid escape such as %zz must give INTERNAL_ERROR.
        return ask(MARKER + URLEncoder.encode(request.toString(), "UTF-8"));
    }

    private static byte[] read(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        byte[] buffer = new byte[4096];
        // The loop reads until -1, so an empty body gives a zero-length array, which the beacon
        // and release replies are asserted to be.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int errorCode(WebResourceResponse response) throws Exception {
        // Error replies are JSON with an int errorCode, which the tests compare with
        // FiveAdListener.ErrorCode values.
        return new JSONObject(new String(read(response), "UTF-8")).getInt("errorCode");
    }

    private JSONObject adRequest() throws Exception {
        // The "_" key carries the message type, "af" the ad format code and "sl" the slot.
        return new JSONObject().put("_", MessageType.AD_REQUEST.code)
                .put("af", FiveAdFormat.IN_FEED.code).put("sl", AdTestSupport.SLOT);
    }

    private JSONObject beacon(String iid) throws Exception {
        // An impression beacon for the instance iid; pt 500 comes back in the ad server's query as
        // pt=500.
        return new JSONObject().put("_", MessageType.BEACON.code).put("t", BeaconType.IMPRESSION.code).put("sl", AdTestSupport.SLOT)
                .put("af", FiveAdFormat.IN_FEED.code).put("iid", iid).put("v", 1).put("its", 1234).put("pt", 500);
    }

    /** Waits for the stand-in to log a request that starts with {@code start} and holds {@code part}; its index. */
    private int awaitRequest(final String start, final String part) throws Exception {
        // A one-element array lets the anonymous Callable record the index; the loop stops at the
        // first match, so the earliest matching request is returned.
        final int[] index = {-1};
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> lines = server.requests();
                for (int i = 0; i < lines.size() && index[0] < 0; i++) {
                    if (lines.get(i).startsWith(start) && lines.get(i).contains(part)) {
                        index[0] = i;
                    }
                }
                return index[0] >= 0;
            }
        });
        return index[0];
    }

    @Test
    public void pageGetsAnAdSendsABeaconAndStreamsItsFiles() throws Exception {
        // The viewable checker runs and tells the laid-out page it is viewable.
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The checker reports viewability by loading a javascript: URL, so the WebView's
                // last loaded URL is polled.
                return "javascript:window.five__document_viewable = true;".equals(shadowOf(webView).getLastLoadedUrl());
            }
        });

        JSONObject reply = new JSONObject(new String(read(ask(adRequest())), "UTF-8"));
        final String iid = reply.getString("iid");
        assertTrue(iid.startsWith("wv-"));
        assertEquals("<p>ad</p>", reply.getJSONObject("ad").getString("html"));
        JSONArray resources = reply.getJSONArray("rs");
        // rs lists the ad's two files, movie first; each has r.src, the remote URL, and s.src, a
        // path that ask() turns into an intercepted URL.
        assertEquals(2, resources.length());
        JSONObject movie = resources.getJSONObject(0);
        assertEquals(server.baseUrl() + "/media/movie7.mp4", movie.getJSONObject("r").getString("src"));

        // The beacon reaches the ad server, and an impression-type beacon refreshes the ads.
        assertEquals(0, read(ask(beacon(iid))).length);
        int beaconAt = awaitRequest("GET /beacon?", "t=IMPRESSION&m=NORMAL&snd=1&pt=500");
        // The ad refresh must come after the beacon in the request log, and it must name the held
        // ad as ids=7-1.
        assertTrue(awaitRequest("GET /ads?", "ids=7-1") > beaconAt);

        // A REDIRECT beacon opens the beacon URL in the browser (the ad's redirect type).
        assertEquals(0, read(ask(beacon(iid).put("t", BeaconType.REDIRECT.code))).length);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.baseUrl() + "/beacon?"));
        assertTrue(browser.getDataString().contains("t=REDIRECT"));

        // The stream URL the page got serves the cached movie, typed by its extension (the device's table).
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        WebResourceResponse stream = ask(movie.getJSONObject("s").getString("src"));
        assertEquals("video/mp4", stream.getMimeType());
        // The streamed bytes must equal the server folder's movie7.mp4, the file the SDK
        // downloaded.
        assertArrayEquals(Files.readAllBytes(new File(server.folder(), "media/movie7.mp4").toPath()), read(stream));

        // Once released, the instance's files are no longer served.
        assertEquals(0, read(ask(new JSONObject().put("_", MessageType.RELEASE_AD.code).put("iid", iid))).length);
        assertEquals(FiveAdListener.ErrorCode.INTERNAL_ERROR.toInt(), errorCode(ask(movie.getJSONObject("s").getString("src"))));
    }

    @Test
    public void malformedRequestsGetTheInvalidRequestReply() throws Exception {
        // A live iid makes sure that only the bad field causes each beacon below to fail.
        String iid = new JSONObject(new String(read(ask(adRequest())), "UTF-8")).getString("iid");
        // the stand-in's copy of the movie, a real file but not the instance's cached one
        File other = new File(server.folder(), "media/movie7.mp4");
        // Each request is bad in one way: type 99; format 99; an ad request without sl; beacon
        // type 99; its given as a string; an unknown iid; an unknown "__" value of 9; a real file
        // path streamed for an unknown iid, and again for a live iid whose cached files do not
        // include it; and a release without iid.
        JSONObject[] requests = {
                new JSONObject().put("_", 99),
                adRequest().put("af", 99),
                new JSONObject().put("_", MessageType.AD_REQUEST.code).put("af", FiveAdFormat.IN_FEED.code),
                beacon(iid).put("t", 99),
                beacon(iid).put("its", "soon"),
                beacon("wv-unknown"),
                new JSONObject().put("_", MessageType.SDK_SPECIFIED.code).put("__", 9),
                new JSONObject().put("_", MessageType.SDK_SPECIFIED.code).put("__", ResourceType.STREAM_SHARED_RESOURCE.code).put("iid", "wv-unknown")
                        .put("lp", other.getPath()),
                new JSONObject().put("_", MessageType.SDK_SPECIFIED.code).put("__", ResourceType.STREAM_SHARED_RESOURCE.code).put("iid", iid)
                        .put("lp", other.getPath()),
                new JSONObject().put("_", MessageType.RELEASE_AD.code),
        };
        for (JSONObject request : requests) {
            // request.toString() is the failure message, so it names the case that got another
            // reply.
            assertEquals(request.toString(), FiveAdListener.ErrorCode.INTERNAL_ERROR.toInt(), errorCode(ask(request)));
        }
        // The marker followed by text that is not JSON, then by an invalid percent escape.
        assertEquals(FiveAdListener.ErrorCode.INTERNAL_ERROR.toInt(), errorCode(ask(MARKER + "not-json")));
        assertEquals(FiveAdListener.ErrorCode.INTERNAL_ERROR.toInt(), errorCode(ask(MARKER + "%zz")));
        // A slot the media config does not know is answered with its own public code, and reported.
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID.toInt(), errorCode(ask(adRequest().put("sl", "nowhere"))));
        // The report is a POST to /report with e=BAD_SLOT_ID in its query.
        awaitRequest("POST /report?", "e=BAD_SLOT_ID");
        // URLs without the marker are left to the WebView.
        assertNull(ask("/page.html"));
    }
}
