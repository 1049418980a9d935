/*
 * Checks that played video ads reach the viewability library, whose calls are recorded as lines in
 * the static MoatAnalytics.log. The main test serves an inline ad and a video reward ad, both with
 * tracking settings, and enables tracking in the media config. It starts the SDK twice, because
 * the bridge takes its state from the stored config, then plays each ad and compares the log line
 * by line. play supplies the surface, idleUntil drives the main looper's clock, and moatLog copies
 * and normalizes the log. The second test expects UNSUPPORTED when the context is not an
 * Application, and when the library's classes cannot be loaded.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.find;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.elvovia.ad.internal.ad.AdResource;
import com.moat.analytics.mobile.fiv.MoatAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/** With the tracking library's stand-in present, a played video ad is tracked. */
@RunWith(RobolectricTestRunner.class)
public class ViewabilityTrackingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.resetSdkAndStartServer();
        // The log is static, so it is cleared for each test; otherwise lines from an earlier test
        // would break the exact-list assertions.
        MoatAnalytics.log.clear();
    }

    @After
    public void tearDown() throws Exception {
        AdTestSupport.stopServerAndResetSdk(server);
    }

    /** Gives the movie's texture view a surface. */
    private static void play(final View root) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(root, TextureView.class) != null;
            }
        });
        // The listener is called directly with a new 320x180 SurfaceTexture, so the player has
        // something to render to. The wait before it is needed because the ad adds its TextureView
        // later.
        find(root, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
    }

    /** Runs the main looper in steps of 100 ms of clock time until the library was told {@code line}. */
    private static void idleUntil(String line) throws Exception {
        // At most 50 rounds of 100 ms, so up to 5 s of looper clock; the 10 ms real sleep gives
        // background threads time to post their work. If the line never comes, the loop just ends
        // and the following assertEquals shows the difference.
        for (int i = 0; i < 50 && !moatLog(false).contains(line); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // A last idle runs whatever is still queued, without moving the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject trackedAd(int campaignId) throws Exception {
        // The SDK fills these placeholders: as the expected log shows,
        // {{CAMPAIGN_ID}}-{{CREATIVE_ID}} becomes 7-1, the key s{{SLOT_ID}} becomes sslot-1 and
        // {{APP_ID}} becomes app-1.
        return AdTestSupport.videoAd(server, campaignId).put("moatSettings", new JSONObject().put("config",
                new JSONObject().put("trackingStart", "OnLoad").put("partnerCode", "partner-1")
                        .put("parameters", new JSONArray()
                                .put(new JSONObject().put("key", "level1").put("value", "{{CAMPAIGN_ID}}-{{CREATIVE_ID}}"))
                                .put(new JSONObject().put("key", "s{{SLOT_ID}}").put("value", "{{APP_ID}}")))));
    }

    /** Waits until the SDK holds both ads and their movie files, and lets the player play them. */
    private void awaitCached(AdSessionManager manager) throws Exception {
        AdResource[] movies = new AdResource[2];
        for (int i = 0; i < 2; i++) {
            movies[i] = AdTestSupport.preloadedResource(server.baseUrl() + "/media/movie" + (7 + i) + ".mp4");
        }
        // The duration of 1000 set here is the length that trackVideoAd reports in the expected
        // log lines.
        AdTestSupport.awaitCached(manager, 2, movies);
        for (AdResource movie : movies) {
            AdTestSupport.setMovieDuration(manager, movie, 1000);
        }
    }

    /** The library's log, with event positions left out; {@code clear} empties it. */
    private static List<String> moatLog(boolean clear) {
        List<String> lines = new ArrayList<String>();
        // The lock is on the same list the library appends to, so the copy and the clear see one
        // state and no line added between them is lost.
        synchronized (MoatAnalytics.log) {
            for (String line : MoatAnalytics.log) {
                // Only a line that is exactly an event name followed by a number loses that
                // number: for example, "event AD_EVT_PAUSED 437" becomes "event AD_EVT_PAUSED".
                // Other lines are kept as they are.
                lines.add(line.replaceAll("^(event \\w+) \\d+$", "$1"));
            }
            if (clear) {
                MoatAnalytics.log.clear();
            }
        }
        return lines;
    }

    @Test
    public void playedVideoAdIsTrackedThroughBothControllers() throws Exception {
        JSONObject inline = trackedAd(7);
        JSONObject fullScreen = new JSONObject().put("portrait", new JSONObject()).put("landscape", new JSONObject())
                .put("playback", new JSONObject().put("keepPosition", false).put("sound", "ENABLE"))
                .put("close", new JSONObject().put("sound", "ENABLE"))
                .put("primaryButton", new JSONObject().put("type", "BUTTON_PLACEMENT_CONFIG").put("buttonPlacement", new JSONObject()))
                .put("secondaryButton", new JSONObject().put("type", "EXIT_FULL_SCREEN"));
        // The reward ad's creatives are replaced by a single creative 1 that carries videoReward
        // and fullScreen, which is why its parameters come out as 8-1.
        JSONObject rewardAd = trackedAd(8).put("creatives", new JSONArray().put(new JSONObject().put("creativeId", 1)
                .put("videoReward", new JSONObject()).put("fullScreen", fullScreen)));
        JSONArray ads = new JSONArray().put(inline).put(rewardAd);
        AdTestSupport.serveAds(server, ads, FiveAdFormat.W320_H180.code, FiveAdFormat.VIDEO_REWARD.code);
        JSONObject mediaConfig = AdTestSupport.mediaConfig(FiveAdFormat.W320_H180.code, FiveAdFormat.VIDEO_REWARD.code).put("viewabilityConfig",
                new JSONObject().put("moat", new JSONObject().put("enabled", true)));
        // ads.json is written again with the same ads plus a mediaConfig that enables the moat
        // setting. The server reads the file on every request, so this last write decides what
        // /ads returns.
        AdTestSupport.write(server, "ads.json", new JSONObject().put("ads", ads).put("mediaConfig", mediaConfig)
                .toString().getBytes("UTF-8"));

        // The bridge starts from the media config restored at start: the first start stores it.
        awaitCached(AdTestSupport.initializeSdk(app));
        // The first start already fetched a config that enables tracking, yet the state stays
        // DISABLED; only the second initializeSdk yields STARTED.
        assertEquals(MoatStateConstants.DISABLED, MoatTrackerBridge.getState());
        AdTestSupport.resetSdk();
        AdSessionManager manager = AdTestSupport.initializeSdk(app);
        assertEquals(MoatStateConstants.STARTED, MoatTrackerBridge.getState());
        awaitCached(manager);
        // The start call must be the only line so far, and clearing the log here leaves it to the
        // inline ad.
        assertEquals(Arrays.asList("start disableLocationServices=true"), moatLog(true));

        // AdController (FiveAdView): tracking starts when the player is prepared (OnLoad).
        Activity activity = AdTestSupport.newActivity();
        FiveAdView view = new FiveAdView(activity, AdTestSupport.SLOT, FiveAdFormat.W320_H180);
        activity.setContentView(view);
        view.loadAd(false);
        play(view);
        idleUntil("event AD_EVT_START");
        // Sound off gives "volume 0.0". Hiding the view gives AD_EVT_PAUSED, and showing it again
        // gives AD_EVT_PLAYING; play then runs through the quartiles to COMPLETE within the looper
        // clock, since the movie lasts 1000 ms.
        view.setSoundEnabled(false);
        view.setVisibility(View.INVISIBLE);
        idleUntil("event AD_EVT_PAUSED");
        view.setVisibility(View.VISIBLE);
        idleUntil("event AD_EVT_COMPLETE");
        // Closing after completion must log AD_EVT_STOPPED and then stopTracking.
        view.close();
        idleUntil("stopTracking");
        assertEquals(Arrays.asList("createTracker partner-1",
                "trackVideoAd {level1=7-1, sslot-1=app-1} 1000 MovieAdView", "event AD_EVT_START",
                "volume 0.0", "event AD_EVT_PAUSED", "event AD_EVT_PLAYING", "event AD_EVT_FIRST_QUARTILE",
                "event AD_EVT_MID_POINT", "event AD_EVT_THIRD_QUARTILE", "event AD_EVT_COMPLETE",
                "event AD_EVT_STOPPED", "stopTracking"), moatLog(true));

        // AdController2 (FiveAdVideoReward): the tracker starts once the player is prepared in the
        // full-screen view (so after ENTER_FULLSCREEN was sent); the end card's exit closes the ad.
        final FiveAdVideoReward reward = new FiveAdVideoReward(activity, AdTestSupport.SLOT);
        reward.loadAd(false);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reward.getState() == FiveAdState.LOADED;
            }
        });
        reward.show();
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // The full-screen player sits in a dialog, so the surface goes to the texture view inside
        // the latest dialog's decor view.
        play(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        idleUntil("event AD_EVT_START");
        reward.setSoundEnabled(false);
        idleUntil("stopTracking");
        // Unlike the inline ad, nothing pauses here: after sound off the movie plays through, and
        // the log has STOPPED before COMPLETE and "volume 1.0" before stopTracking.
        assertEquals(Arrays.asList("createTracker partner-1",
                "trackVideoAd {level1=8-1, sslot-1=app-1} 1000 MovieAdView", "event AD_EVT_START",
                "volume 0.0", "event AD_EVT_FIRST_QUARTILE", "event AD_EVT_MID_POINT",
                "event AD_EVT_THIRD_QUARTILE", "event AD_EVT_STOPPED", "event AD_EVT_COMPLETE",
                "volume 1.0", "stopTracking"), moatLog(true));
    }

    /** Defines the SDK's classes anew from their class files, in a loader that hides the library. */
    private static final class WithoutLibrary extends ClassLoader {
        WithoutLibrary(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Refusing every com.moat. name makes the library look absent to every class defined
            // here.
            if (name.startsWith("com.moat.")) {
                throw new ClassNotFoundException(name);
            }
            // Every other class, Android's and JUnit's included, comes from the parent as usual,
            // so only the SDK's own classes are defined a second time.
            if (!name.startsWith("com.elvovia.ad.")) {
                return super.loadClass(name, resolve);
            }
            // The SDK's classes are defined from the parent's .class bytes instead of being
            // delegated, so their references to the library resolve through this loader and fail.
            synchronized (getClassLoadingLock(name)) {
                // findLoadedClass keeps one definition per name in this loader; defining the same
                // name twice would throw a LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        c = defineClass(name, out.toByteArray(), 0, out.size());
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }
        }
    }

    @Test
    public void startIsUnsupportedWithoutApplicationOrLibrary() throws Exception {
        // Not an Application: the library's start needs one. (Disabled is asserted above.)
        Activity activity = AdTestSupport.newActivity();
        MoatTrackerBridge.start(activity, true);
        assertEquals(MoatStateConstants.UNSUPPORTED, MoatTrackerBridge.getState());

        // The library absent: the bridge's own class, loaded where the library cannot be found.
        Class<?> bridge = new WithoutLibrary(getClass().getClassLoader()).loadClass(MoatTrackerBridge.class.getName());
        Method start = bridge.getDeclaredMethod("start", Context.class, boolean.class);
        Method getState = bridge.getDeclaredMethod("getState");
        start.setAccessible(true);
        getState.setAccessible(true);
        start.invoke(null, app, true);
        assertEquals(MoatStateConstants.UNSUPPORTED, getState.invoke(null));
        // The log stays empty: neither start reached the library.
        assertEquals(new ArrayList<String>(), moatLog(true));
    }
}
