/*
 * Checks that SDK failures reach the ad server stub as HTTP requests. ErrorReporter's reports go
 * to POST /error with the exception or message in a form-encoded body, and a controller's
 * reportError goes to POST /report with its ad and slot fields in the query. Each test starts from
 * a reset SDK and a fresh server in setUp and stops both in tearDown, so the requests and post
 * bodies one test reads come only from that test. Most tests first wait for the media config,
 * because ErrorReporter sends nothing until that config enables it.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.media_config.MediaConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** Error reports reach the ad server; ErrorReporter's only when the media config enables them. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    /**
     * The Robolectric application context; no activity is built here, so the controller's
     * FrameLayout is made on it too.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced for each test; its requests() and postBodies() hold only this test's traffic.
     */
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.resetSdkAndStartServer();
    }

    @After
    public void tearDown() throws Exception {
        AdTestSupport.stopServerAndResetSdk(server);
    }

    /** The first request the server saw that starts with {@code prefix}, once it came. */
    private String awaitRequest(final String prefix) throws Exception {
        // A one-slot array lets the anonymous Callable hand the matched line back, since it can
        // capture only effectively final locals.
        final String[] found = new String[1];
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scans the request log from the start, so the earliest matching request
                // is the one returned.
                for (String line : server.requests()) {
                    if (line.startsWith(prefix)) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            }
        });
        // Set by the poll that returned true.
        return found[0];
    }

    /** Starts the SDK on a served media config (reports enabled) and no ads, so no error is pending. */
    private AdSessionManager startWithMediaConfig() throws Exception {
        // An empty ads array lets initialization fetch the media config without caching any ad, so
        // no load or beacon request mixes with the report under test.
        AdTestSupport.serveAds(server, new JSONArray(), FiveAdFormat.IN_FEED.code);
        final AdSessionManager manager = AdTestSupport.initializeSdk(context);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once mediaConfig is set, reports can go out; a report made before this would be
                // dropped, as the last test shows.
                return manager.mediaConfig.get() != null;
            }
        });
        return manager;
    }

    @Test
    public void errorReporterReportReachesServer() throws Exception {
        startWithMediaConfig();
        // Reported only after the config is in, so it is sent.
        ErrorReporter.reportError(new IllegalStateException("boom"));
        // The app id from the SDK config travels in the query string, not in the body.
        assertTrue(awaitRequest("POST /error?").contains("app=app-1"));
        // The first body is the report's, since no other POST is made in this test.
        String body = server.postBodies().get(0);
        // The body is form-encoded: err holds the exception's toString() with ':' as %3A and the
        // space as '+', and st starts with the stack trace's class name.
        assertTrue(body, body.contains("err=java.lang.IllegalStateException%3A+boom"));
        assertTrue(body, body.contains("st=java.lang.IllegalStateException"));
    }

    @Test
    public void missingImageIsReportedWithItsUrl() throws Exception {
        // A video ad recast as an IMAGE creative whose image URL, /media/missing.png, the test
        // expects never to be cached locally.
        JSONObject ad = AdTestSupport.videoAd(server, 7).put("creativeType", "IMAGE")
                .put("imageUrl", AdTestSupport.resource(server, "/media/missing.png"));
        // An empty 320x180 custom layout gives the CUSTOM_LAYOUT format something to render
        // besides the image.
        ad.getJSONArray("creatives").getJSONObject(0).put("customLayout",
                new JSONObject("{width: 320, height: 180, elements: [], hitAreas: []}"));
        Activity activity = AdTestSupport.newActivity();
        AdTestSupport.startAndAwaitMovie(server, activity, new JSONArray().put(ad), 1000, FiveAdFormat.CUSTOM_LAYOUT.code);
        FiveAdCustomLayout layout = new FiveAdCustomLayout(activity, AdTestSupport.SLOT);
        activity.setContentView(layout);
        AdTestSupport.RecordingListener recorder = new AdTestSupport.RecordingListener();
        layout.setListener(recorder.listener);
        layout.loadAd(false);
        // The load fails as a player error once the image view finds no local file.
        recorder.tickUntil("Error PLAYER_ERROR");
        // The expected URL ends with '.', which the message puts after it, and is encoded the same
        // way as the report body, ':' and '/' included.
        final String url = URLEncoder.encode(server.baseUrl() + "/media/missing.png.", "UTF-8");
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The message goes in the wa field; the whole list of bodies is searched because
                // other POSTs may come before it.
                return server.postBodies().toString().contains("wa=ResizableAdImageView+LocalCacheFile+not+available%2C+URL%3A+" + url);
            }
        });
    }

    @Test
    public void controllerErrorSendsReportWithItsFields() throws Exception {
        AdSessionManager manager = startWithMediaConfig();
        // Built on the manager's own logger, cache, API client and scheduler, so its report goes
        // out through the same client the server sees.
        AdController controller = new AdController(context, manager.logger, AdTestSupport.SLOT,
                FiveAdFormat.W320_H180, new FrameLayout(context), manager.adCache, manager.apiClient,
                manager.adRequester, manager.resourceScheduler, manager.lastError, false);
        AdHolder2 holder = new AdHolder2(new JsonParser().parseAd(AdTestSupport.videoAd(server, 7).toString()),
                FiveAdFormat.W320_H180);
        // This timestamp is what the report carries as its=1234.
        holder.setTimestamp(1234L);
        // Putting the holder into loadedAd gives the report an ad to name, ad=7-1, without a real
        // load.
        controller.loadedAd.set(holder);
        controller.reportError(ErrorCode.MOVIE_PLAYER_ERROR, 42, "frame lost");
        String line = awaitRequest("POST /report?");
        // Each field traced from the setup: sl from SLOT, af=5 from W320_H180, e from the error
        // code, ad from the served ad 7, its from the timestamp and pt=42 from the second
        // argument.
        for (String field : new String[] {"app=app-1", "sl=slot-1", "af=5", "e=MOVIE_PLAYER_ERROR", "ad=7-1",
                "its=1234", "pt=42", "fl=0"}) {
            assertTrue(line, line.contains(field));
        }
        // The free text travels as the raw POST body, not as a form field.
        assertEquals(Collections.singletonList("frame lost"), server.postBodies());
    }

    @Test
    public void errorReporterSendsOnlyWhenMediaConfigEnablesIt() throws Exception {
        // With /ads failing, no media config arrives from the server, so the test alone decides
        // when one exists.
        server.setStatus("/ads", 503);
        AdSessionManager manager = AdTestSupport.initializeSdk(context);
        // Dropped: there is no media config yet.
        ErrorReporter.reportMessage("no config");
        // A new MediaConfig leaves reports disabled, so "off" is dropped too.
        MediaConfig config = new MediaConfig();
        manager.mediaConfig.set(config);
        ErrorReporter.reportMessage("off");
        // The flag is read at each report, so turning it on in the config already set takes effect
        // at once.
        config.errorReportEnabled = true;
        ErrorReporter.reportMessage("on");
        // Waits for the one report that should go out.
        awaitRequest("POST /error?");
        // One thread sends the reports in order, so the earlier two would have come first.
        assertEquals(Collections.singletonList("wa=on"), server.postBodies());
    }
}
