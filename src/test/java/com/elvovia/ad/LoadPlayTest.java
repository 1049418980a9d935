/*
 * Drives FiveAdView, FiveAdCustomLayout and FiveAdVideoReward end to end against AdServerStub
 * under Robolectric. Ads are served, the SDK starts and caches a movie, and then a view loads,
 * plays and closes while the test checks listener events, view states and the beacon and report
 * requests the server logs. RecordingListener turns listener callbacks into strings; awaitEvent
 * and tickUntil wait for a named one, and events.clear() between steps keeps a later wait from
 * matching an older event. The last test builds AdSelector and DefaultAdCache by hand with a fixed
 * Random, so slot checks, ad filters and weighted choice are tested without any view.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.awaitRequests;
import static com.elvovia.ad.AdTestSupport.count;
import static com.elvovia.ad.AdTestSupport.giveSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdLoadTimeEntry;
import com.elvovia.ad.internal.ad.AdLoadTimeStoreImpl;
import com.elvovia.ad.internal.media_config.MediaSlotConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** Loading and playing through the public ad classes on the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadPlayTest {
    private static final String SLOT = AdTestSupport.SLOT;
    private AdServerStub server;
    private Activity activity;
    /**
     * One recorder per test instance; events and listener are its fields, so every view given this
     * listener writes into the same list.
     */
    private final AdTestSupport.RecordingListener recorder = new AdTestSupport.RecordingListener();
    private final List<String> events = recorder.events;
    private final FiveAdListener listener = recorder.listener;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.resetSdkAndStartServer();
        // A fresh activity per test to host the views that need a window.
        activity = AdTestSupport.newActivity();
    }

    @After
    public void tearDown() throws Exception {
        AdTestSupport.stopServerAndResetSdk(server);
    }

    /** Serves the ads, starts the SDK and waits until they are held and the first one's movie is downloaded. */
    private AdSessionManager start(JSONArray ads, int... formats) throws Exception {
        return AdTestSupport.startAndAwaitMovie(server, activity, ads, 1000, formats);
    }

    /** A W320_H180 FiveAdView on the screen that loaded its ad and has its surface. */
    private FiveAdView showLoaded() throws Exception {
        FiveAdView view = new FiveAdView(activity, SLOT, FiveAdFormat.W320_H180);
        // Setting the view as content attaches it, so its TextureView can be given a surface.
        activity.setContentView(view);
        view.setListener(listener);
        view.loadAd(false);
        recorder.awaitEvent("Load");
        // Asserting here makes a missing surface fail at this point rather than as a later
        // timeout.
        assertTrue(giveSurface(view));
        return view;
    }

    /**
     * Changes only the first creative, in place, and returns the same ad object for chaining.
     */
    private static JSONObject withCreative(JSONObject ad, String key, String json) throws Exception {
        ad.getJSONArray("creatives").getJSONObject(0).put(key, new JSONObject(json));
        return ad;
    }

    /**
     * An empty 320x180 layout with no elements or hit areas, for ads that also run as
     * CUSTOM_LAYOUT.
     */
    private static final String LAYOUT = "{width: 320, height: 180, elements: [], hitAreas: []}";

    @Test
    public void loadSelectsTheCachedAdAndSendsTheLoadBeacon() throws Exception {
        start(new JSONArray().put(AdTestSupport.videoAd(server, 7)), FiveAdFormat.W320_H180.code);
        FiveAdView view = new FiveAdView(activity, SLOT, FiveAdFormat.W320_H180);
        view.setListener(listener);
        view.loadAd(false);
        recorder.awaitEvent("Load");
        assertEquals(FiveAdState.LOADED, view.getState());
        // The LOAD beacon: af=5 is W320_H180, ad=7-1 the served ad, pt=0 before any playback; fl=0
        // here against fl=1 in the ad check test, which loads with true, follows the loadAd
        // argument.
        awaitRequests(server, "af=5&ad=7-1&t=LOAD&m=NORMAL&snd=1&pt=0&vol=0.0&fl=0&its=0");
    }

    @Test
    public void playStartsPausesResumesEndsReplaysAndCloses() throws Exception {
        // The replay mode makes the ad replay after view-through and send a REPLAY beacon; the
        // beacon link's spec URL /timed is hit during playback, as the later wait shows.
        JSONObject ad = withCreative(AdTestSupport.videoAd(server, 7), "replay", "{mode: REPLAY_WITH_BEACON}")
                .put("beaconLinks", new JSONArray().put(AdTestSupport.link(400, 0.5)
                        .put("specs", new JSONArray().put(new JSONObject().put("url", server.baseUrl() + "/timed")))));
        start(new JSONArray().put(ad), FiveAdFormat.W320_H180.code);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer the SDK creates, so the volume can be read back;
        // the first is the ad's player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        FiveAdView view = showLoaded();
        // Start is the first playback event; the impression beacons follow it.
        recorder.tickUntil("Start");
        // The beacon of a link carries the link's id.
        awaitRequests(server, "t=IMPRESSION", "t=VIMP", "&lk=0");

        // Turning sound off sets the player's left volume to 0 at once, with no tick in between.
        view.setSoundEnabled(false);
        assertEquals(0f, players.get(0).getLeftVolume(), 0f);
        // Hiding the view pauses playback and showing it again resumes it, each with its own
        // beacon.
        view.setVisibility(View.INVISIBLE);
        recorder.tickUntil("Pause");
        view.setVisibility(View.VISIBLE);
        recorder.tickUntil("Resume");
        recorder.tickUntil("ViewThrough");
        recorder.tickUntil("Replay");
        // snd=0 in the view-through beacon reflects the setSoundEnabled(false) call above.
        awaitRequests(server, "t=PAUSE", "t=RESUME", "/timed", "t=VIEW_THROUGH&m=NORMAL&snd=0", "t=REPLAY");

        // Closing a played ad ends in CLOSED and sends a CLOSE beacon.
        view.close();
        recorder.awaitEvent("Close");
        assertEquals(FiveAdState.CLOSED, view.getState());
        awaitRequests(server, "t=CLOSE");
    }

    @Test
    public void aMovieThePlayerCannotOpenIsAnError() throws Exception {
        // The device's media player knows no such movie: opening it throws.
        AdTestSupport.serveAds(server, new JSONArray().put(AdTestSupport.videoAd(server, 7)), FiveAdFormat.W320_H180.code);
        // Unlike start(), this waits on the cache itself for the movie as a preloaded resource
        // before the view loads.
        AdSessionManager manager = AdTestSupport.initializeSdk(activity);
        AdTestSupport.awaitCached(manager, 1, AdTestSupport.preloadedResource(server.baseUrl() + "/media/movie7.mp4"));
        showLoaded();
        recorder.tickUntil("Error PLAYER_ERROR");
    }

    @Test
    public void imageShowsAndCountsItsImpression() throws Exception {
        // An IMAGE creative in a custom layout: no movie plays, so the impression comes from the
        // image being shown.
        JSONObject ad = withCreative(AdTestSupport.videoAd(server, 7), "customLayout", LAYOUT)
                .put("creativeType", "IMAGE").put("imageUrl", AdTestSupport.resource(server, "/media/poster7.png"));
        start(new JSONArray().put(ad), FiveAdFormat.CUSTOM_LAYOUT.code);
        FiveAdCustomLayout layout = new FiveAdCustomLayout(activity, SLOT);
        activity.setContentView(layout);
        layout.setListener(listener);
        layout.loadAd(false);
        recorder.tickUntil("ImpressionImage");
        // The IMPRESSION beacon carries af=7, the CUSTOM_LAYOUT code.
        awaitRequests(server, "af=7&ad=7-1&t=IMPRESSION");
    }

    @Test
    public void adCheckPicksTheAdOrTellsNotToShow() throws Exception {
        JSONArray ads = new JSONArray().put(withCreative(AdTestSupport.videoAd(server, 7), "videoReward", "{}"));
        AdSessionManager manager = start(ads, FiveAdFormat.VIDEO_REWARD.code);
        // Ad check is turned on in the live media config after startup; the following loads see
        // it.
        manager.mediaConfig.get().slotConfigs.get(0).adCheckEnabled = true;
        // adcheck.json is the server's answer to the ad check: show the cached ad 7-1.
        AdTestSupport.write(server, "adcheck.json",
                "{action: SHOW_CACHED_AD, adId: {campaignId: 7, creativeId: 1}}".getBytes("UTF-8"));
        FiveAdVideoReward reward = new FiveAdVideoReward(activity, SLOT);
        reward.setListener(listener);
        reward.loadAd(true);
        recorder.awaitEvent("Load");
        // The check request names the cached ad as c=7-1 followed by an encoded ':', and the LOAD
        // beacon then adds laa=1 with fl=1.
        awaitRequests(server, "/adcheck?", "&c=7-1%3A", "af=8&ad=7-1&t=LOAD&m=NORMAL&snd=1&pt=0&vol=0.0&fl=1&its=0&laa=1");

        // A NOT_SHOW answer turns the load into NO_FILL and sends a report with the ad check's
        // error code.
        AdTestSupport.write(server, "adcheck.json", "{action: NOT_SHOW}".getBytes("UTF-8"));
        // A new reward object, since a second load on the loaded one would fail with
        // INVALID_STATE.
        reward = new FiveAdVideoReward(activity, SLOT);
        reward.setListener(listener);
        reward.loadAd(true);
        recorder.awaitEvent("Error NO_FILL");
        awaitRequests(server, "/report?", "e=AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD");
    }

    @Test
    public void loadErrorsAndTheStateMachine() throws Exception {
        // The slot has both formats configured, but only W320_H180 gets the ad.
        start(new JSONArray().put(AdTestSupport.videoAd(server, 7)), FiveAdFormat.W320_H180.code, FiveAdFormat.W300_H250.code);
        // An unknown slot, and a slot with no ad for its format, fail with an error report.
        FiveAdView view = new FiveAdView(activity, "slot-x", FiveAdFormat.W320_H180);
        view.setListener(listener);
        view.loadAd(false);
        recorder.awaitEvent("Error BAD_SLOT_ID");
        assertEquals(FiveAdState.ERROR, view.getState());
        // W300_H250 is known to the slot but has no cached ad, hence NO_CACHED_AD rather than
        // BAD_SLOT_ID.
        view = new FiveAdView(activity, SLOT, FiveAdFormat.W300_H250);
        view.setListener(listener);
        view.loadAd(false);
        recorder.awaitEvent("Error NO_CACHED_AD");
        // Both failures are reported with the slot and format they were asked for, af=5 and af=6.
        awaitRequests(server, "sl=slot-x&af=5&e=BAD_SLOT_ID", "sl=slot-1&af=6&e=NO_CACHED_AD");

        // Only NOT_LOADED loads and only LOADED or ERROR closes; anything else is INVALID_STATE.
        events.clear();
        view = new FiveAdView(activity, SLOT, FiveAdFormat.W320_H180);
        view.setListener(listener);
        // Close before load: NOT_LOADED is not closable.
        view.close();
        recorder.awaitEvent("Error INVALID_STATE");
        events.clear();
        // The INVALID_STATE error left the view in ERROR, from which loadAd is refused as well.
        view.loadAd(false);
        recorder.awaitEvent("Error INVALID_STATE");

        events.clear();
        view = new FiveAdView(activity, SLOT, FiveAdFormat.W320_H180);
        view.setListener(listener);
        view.loadAd(false);
        // A second loadAd while the first is running is refused, and that error moves the view to
        // ERROR.
        view.loadAd(false);
        recorder.awaitEvent("Error INVALID_STATE");
        assertEquals(FiveAdState.ERROR, view.getState());
        // ERROR is closable, and from CLOSED another close is refused.
        view.close();
        recorder.awaitEvent("Close");
        assertEquals(FiveAdState.CLOSED, view.getState());
        events.clear();
        view.close();
        recorder.awaitEvent("Error INVALID_STATE");
    }

    @Test
    public void beaconsFireOnceExceptPauseAndResume() throws Exception {
        JSONArray urls = new JSONArray();
        // IMPRESSION is listed twice with the same URL; the final counts show it still reaches the
        // server only once per controller.
        for (String event : new String[] {"IMPRESSION", "IMPRESSION", "PAUSE", "VT_100"}) {
            urls.put(new JSONObject().put("event", event).put("url", server.baseUrl() + "/ev/" + event));
        }
        JSONObject ad = withCreative(AdTestSupport.videoAd(server, 7), "customLayout", LAYOUT).put("eventBeacons", urls);
        start(new JSONArray().put(ad), FiveAdFormat.W320_H180.code, FiveAdFormat.CUSTOM_LAYOUT.code);
        FiveAdView view = new FiveAdView(activity, SLOT, FiveAdFormat.W320_H180);
        FiveAdCustomLayout layout = new FiveAdCustomLayout(activity, SLOT);
        view.loadAd(false);
        layout.loadAd(false);
        // Each controller is told twice of each moment, as its view would tell it.
        for (AdEventListener2 controller : new AdEventListener2[] {view.controller, layout.controller}) {
            for (int i = 0; i < 2; i++) {
                controller.onProgress(System.currentTimeMillis(), 1.0);
                // Pause beacons go out on every call, so two calls per controller give PAUSE twice
                // per af and four /ev/PAUSE hits overall.
                controller.onPause(100);
                controller.onViewThrough(1000);
            }
        }
        view.close();
        layout.close();
        awaitRequests(server, "af=5&ad=7-1&t=CLOSE", "af=7&ad=7-1&t=CLOSE");
        // Waits until the third-party URLs reached at least their expected counts; the exact
        // assertions below then catch any extra.
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(server, "/ev/IMPRESSION") >= 2 && count(server, "/ev/PAUSE") >= 4 && count(server, "/ev/VT_100") >= 2;
            }
        });
        // af=5 is the FiveAdView and af=7 the custom layout; each sends IMPRESSION, VIMP and
        // VIEW_THROUGH once despite two calls, but PAUSE twice.
        for (String af : new String[] {"af=5&", "af=7&"}) {
            assertEquals(1, count(server, af + "ad=7-1&t=IMPRESSION"));
            assertEquals(1, count(server, af + "ad=7-1&t=VIMP"));
            assertEquals(2, count(server, af + "ad=7-1&t=PAUSE"));
            assertEquals(1, count(server, af + "ad=7-1&t=VIEW_THROUGH"));
        }
        assertEquals(Arrays.asList(2, 4, 2),
                Arrays.asList(count(server, "/ev/IMPRESSION"), count(server, "/ev/PAUSE"), count(server, "/ev/VT_100")));
    }

    @Test
    public void selectionRules() throws Exception {
        // Every nextDouble returns draw[0], so setting it steers both the suppress check and the
        // weighted choice.
        final double[] draw = {0.5};
        Random random = new Random() {
            @Override
            public double nextDouble() {
                return draw[0];
            }
        };
        JSONArray ads = new JSONArray();
        for (int id = 7; id <= 9; id++) {
            ads.put(AdTestSupport.videoAd(server, id));
        }
        AdSessionManager manager = start(ads, FiveAdFormat.W320_H180.code, FiveAdFormat.W300_H250.code);
        FiveAdConfig config = new FiveAdConfig("app-1");
        AdLoadTimeStoreImpl times = new AdLoadTimeStoreImpl(manager.logger);
        PlayerRegistry players = new PlayerRegistry();
        // A second selector and cache built from the running manager's parts, with the fixed
        // Random and a fresh load-time store, so the rules are checked without a view.
        AdSelector selector = new AdSelector(activity, config, random, times, manager.assetCache, players);
        DefaultAdCache cache = new DefaultAdCache(manager.fileStorage, manager.assetCache, new ListenerRegistry(manager.assetCache), players,
                selector, null, manager.mediaConfig, manager.userConfig, times, manager.resourceScheduler, random);
        // The same ads parsed into Ad objects; ad is the first, ad 7, and the rules below change
        // it in place.
        List<Ad> parsed = new JsonParser().parseConfig(new JSONObject().put("ads", ads)
                .put("mediaConfig", AdTestSupport.mediaConfig()).toString()).ads;
        Ad ad = parsed.get(0);
        FiveAdFormat format = FiveAdFormat.W320_H180;
        long now = System.currentTimeMillis();

        // The slot: unknown, without the format, without media config, suppressed below its rate.
        MediaSlotConfig slot = manager.mediaConfig.get().slotConfigs.get(0);
        // slot-x is unknown, and IN_FEED is not among the slot's formats; both give BAD_SLOT_ID.
        assertEquals(ErrorCode.BAD_SLOT_ID, selector.checkSlot("slot-x", format, manager.mediaConfig.get()));
        assertEquals(ErrorCode.BAD_SLOT_ID, selector.checkSlot(SLOT, FiveAdFormat.IN_FEED, manager.mediaConfig.get()));
        // A null media config gives EMPTY_MEDIA_CONFIG.
        assertEquals(ErrorCode.EMPTY_MEDIA_CONFIG, selector.checkSlot(SLOT, format, null));
        // With the draw fixed at 0.5, a suppress rate of 0.6 suppresses and 0.4 lets the slot
        // through.
        slot.suppressRate = 0.6;
        assertEquals(ErrorCode.SUPPRESSED, selector.checkSlot(SLOT, format, manager.mediaConfig.get()));
        slot.suppressRate = 0.4;
        assertEquals(null, selector.checkSlot(SLOT, format, manager.mediaConfig.get()));
        // Reset so the rate plays no part in the selectAd calls below.
        slot.suppressRate = 0;

        // The ad: each rule alone turns a selectable ad away.
        assertTrue(selector.isAdSelectable(ad, SLOT, format, now));
        // The ad does not take W300_H250, though the slot does.
        assertEquals(false, selector.isAdSelectable(ad, SLOT, FiveAdFormat.W300_H250, now));
        // One millisecond past expiryTime is too late.
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, ad.expiryTime + 1));
        // A range ending at now does not contain now, while one starting at now does: a range
        // includes its start and excludes its end.
        ad.timeRanges = Arrays.asList(range(now - 10, now));
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, now));
        ad.timeRanges = Arrays.asList(range(now - 10, now), range(now, now + 10));
        assertTrue(selector.isAdSelectable(ad, SLOT, format, now));
        // With no time ranges the ad has no time limit, as the later true results show.
        ad.timeRanges = null;
        String own = activity.getPackageName();
        // Pairs of a condition and the expected result; the app's own package stands for an
        // installed one and com.example.absent for one that is not.
        Object[] conditions = {"com.example.absent", false, new JSONObject("{op: n, v: [com.example.absent]}"), true,
                new JSONObject("{op: a, v: [" + own + ", com.example.absent]}"), false,
                new JSONObject("{op: o, v: [com.example.absent, " + own + "]}"), true};
        for (int i = 0; i < conditions.length; i += 2) {
            ad.condition = conditions[i];
            assertEquals(conditions[i].toString(), conditions[i + 1], selector.isAdSelectable(ad, SLOT, format, now));
        }
        // The selector holds this FiveAdConfig, so removing the format refuses the ad at once.
        config.formats.remove(format);
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, now));
        config.formats.add(format);
        // Listing the slot as excluded refuses the ad, as does an allowed list without it; null
        // lists leave it selectable.
        ad.excludedSlotIds = Arrays.asList(SLOT);
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, now));
        ad.excludedSlotIds = null;
        ad.allowedSlotIds = Arrays.asList("slot-x");
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, now));
        ad.allowedSlotIds = null;
        // With maxImpressions 1, one active holder in the player registry uses the allowance up;
        // after deactivate it no longer counts.
        ad.maxImpressions = 1;
        AdHolder2 shown = new AdHolder2(ad, format);
        players.addPlayer(shown);
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, now));
        shown.deactivate();
        // A stored load time after now refuses the ad; equal to now is allowed.
        times.setAdLoadTime(ad.adId, now + 1);
        assertEquals(false, selector.isAdSelectable(ad, SLOT, format, now));
        times.setAdLoadTime(ad.adId, now);
        assertTrue(selector.isAdSelectable(ad, SLOT, format, now));

        // Weighted choice: weights 3 and 1 share [0, 4); an ad without a weight is never chosen.
        for (Ad each : parsed) {
            // All three ads are cached, but only ads 7 and 8 get weights, so ad 9 is never picked.
            cache.addAd(each);
        }
        times.put(SLOT, Arrays.asList(weight(parsed.get(0), 3), weight(parsed.get(1), 1)));
        // The draw is scaled to the total weight 4: 0.0 and 0.7 give 0 and 2.8, inside [0, 3), so
        // ad 7; 0.76 and 0.99 give 3.04 and 3.96, inside [3, 4), so ad 8.
        double[] draws = {0.0, 0.7, 0.76, 0.99};
        int[] chosen = {0, 0, 1, 1};
        for (int i = 0; i < draws.length; i++) {
            draw[0] = draws[i];
            assertEquals("draw " + draws[i], parsed.get(chosen[i]).adId,
                    cache.selectAd(AdRequestId.create("app-1", SLOT, format)).value.adId);
        }
        // No cached ad takes W300_H250.
        assertEquals(ErrorCode.NO_CACHED_AD,
                cache.selectAd(AdRequestId.create("app-1", SLOT, FiveAdFormat.W300_H250)).error);
    }

    /**
     * start and end are epoch milliseconds, compared with the now passed to isAdSelectable.
     */
    private static Ad.TimeRange range(long start, long end) {
        Ad.TimeRange range = new Ad.TimeRange();
        range.start = start;
        range.end = end;
        return range;
    }

    private static AdLoadTimeEntry weight(Ad ad, int weight) {
        // An entry with only adId and weight set.
        AdLoadTimeEntry entry = new AdLoadTimeEntry();
        entry.adId = ad.adId;
        entry.weight = weight;
        return entry;
    }
}
