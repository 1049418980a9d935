/*
 * Runs the SDK's start against a local ad server under Robolectric. The main test serves two video
 * ads, makes one movie fail with 404, seeds a version file and a partial movie, and waits until ad
 * 7 and both its files are cached. It then restarts with the server stopped, to prove that the ad
 * and the media config come back from storage. The error tests set the reply for the ad fetch
 * first and share startAndAwaitError. setUp and tearDown give each test a fresh server and SDK, so
 * no state carries over between starts.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdResource;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** The public start fetches, stores and downloads ads, and a later start restores them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.resetSdkAndStartServer();
    }

    @After
    public void tearDown() throws Exception {
        AdTestSupport.stopServerAndResetSdk(server);
    }

    @Test
    public void startFetchesStoresAndDownloadsAdsThenRestoresThem() throws Exception {
        // Ad 8's movie answers 404: it is asked for a few times only, and ad 7's files still come.
        AdTestSupport.serveAds(server, new JSONArray().put(AdTestSupport.videoAd(server, 8))
                .put(AdTestSupport.videoAd(server, 7)), FiveAdFormat.IN_FEED.code);
        server.setStatus("/media/movie8.mp4", 404);
        // A part of ad 7's movie is left from an earlier run; the stand-in ignores the range and sends all of it.
        File dir = new File(context.getFilesDir(), "com.elvovia.ad");
        dir.mkdirs();
        Files.write(new File(dir, "sdk.version").toPath(), "20190516".getBytes("UTF-8"));
        // The _SUCCESS file beside sdk.version uses the same marker naming that is checked for the
        // downloaded files below, so the seeded version file counts as fully written.
        new File(dir, "sdk.version_SUCCESS").createNewFile();
        // The file is named through the same CachedFile(url, true, 0) that cached() falls back on,
        // so the 100 leftover bytes lie exactly where the entry for movie7 is stored.
        Files.write(new File(dir, new CachedFile(server.baseUrl() + "/media/movie7.mp4", true, 0).getName()).toPath(), new byte[100]);
        final AdSessionManager manager = AdTestSupport.initializeSdk(context);
        assertTrue(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)));
        final AdId adId = new AdId(7, 1);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The ad id alone does not show that the downloads ended, so both files must also
                // be fully cached.
                return manager.adCache.getCachedAdIds().contains(adId)
                        && cached(manager, "movie7.mp4").isFullyCached()
                        && cached(manager, "poster7.png").isFullyCached();
            }
        });
        AdTestSupport.awaitRequests(server, "/media/movie8.mp4");
        // At least one request for movie8 has arrived by now; the pause gives any retries time to
        // happen before their count is capped at 3.
        Thread.sleep(300);
        assertTrue(AdTestSupport.count(server, "/media/movie8.mp4") <= 3);
        assertTrue(server.requests().get(0).startsWith("GET /ads?"));
        assertTrue(new File(dir, "media_config.json").exists());
        for (String name : new String[] {"movie7.mp4", "poster7.png"}) {
            CachedFile file = cached(manager, name);
            assertTrue(new File(dir, file.getName() + "_SUCCESS").exists());
            // 2048 is the full length asserted for both files, more than the 100 seeded bytes, so
            // the leftover was not kept as it was.
            assertEquals(2048, new File(file.getPath()).length());
        }

        // A second start with the server gone restores the ad and the media config from storage.
        server.stop();
        // With the server stopped, anything the new manager holds can only have come from storage.
        AdTestSupport.resetSdk();
        AdSessionManager restored = AdTestSupport.initializeSdk(context);
        assertTrue(restored.adCache.getCachedAdIds().contains(adId));
        assertNotNull(restored.mediaConfig.get());
    }

    private CachedFile cached(AdSessionManager manager, String name) {
        AdResource resource = AdTestSupport.preloadedResource(server.baseUrl() + "/media/" + name);
        CachedFile file = manager.assetCache.getEntry(resource);
        // A miss yields a fresh CachedFile for the URL instead of null, so the polling condition
        // can call isFullyCached directly.
        return file == null ? new CachedFile(resource.url, true, 0) : file;
    }

    /**
     * The reply for /ads must be set before this is called, since initializeSdk begins the fetch.
     * It then waits for any lastError and requires both the expected code and an empty ad cache.
     */
    private void startAndAwaitError(final ErrorCode expected) throws Exception {
        final AdSessionManager manager = AdTestSupport.initializeSdk(context);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.lastError.get() != null;
            }
        });
        assertEquals(expected, manager.lastError.get());
        assertTrue(manager.adCache.getCachedAdIds().isEmpty());
    }

    @Test
    public void forbiddenIsBadAppId() throws Exception {
        server.setStatus("/ads", 403);
        startAndAwaitError(ErrorCode.BAD_APP_ID);
    }

    @Test
    public void serverErrorIsServerError() throws Exception {
        server.setStatus("/ads", 503);
        startAndAwaitError(ErrorCode.NETWORK_SERVER_ERROR);
    }

    @Test
    public void emptyBodyIsNoFill() throws Exception {
        // Nothing is written for the ads here, so the fetch gets an empty body.
        startAndAwaitError(ErrorCode.NO_FILL);
    }

    @Test
    public void malformedJsonIsResponseError() throws Exception {
        AdTestSupport.write(server, "ads.json", "{\"ads\": [".getBytes("UTF-8"));
        startAndAwaitError(ErrorCode.NETWORK_RESPONSE_ERROR);
    }
}
