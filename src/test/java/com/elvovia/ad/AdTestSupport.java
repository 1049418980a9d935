package com.elvovia.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.base_url.BaseUrlImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/**
 * Shared test set-up: the ad server stand-in on a folder, ad JSON, starting and waiting for the SDK,
 * and a listener that records the ad's events.
 */
final class AdTestSupport {
    /**
     * Every served ad and the single slot config use this id, so the ads match the slot.
     */
    static final String SLOT = "slot-1";

    private AdTestSupport() {
    }

    /** Starts the stand-in on a free port over a new folder and points the SDK's base URL at it. */
    static AdServerStub startServer() throws IOException {
        AdServerStub server = new AdServerStub(Files.createTempDirectory("adserver").toFile(), 0).start();
        System.setProperty(BaseUrlImpl.PROPERTY, server.baseUrl());
        return server;
    }

    static void write(AdServerStub server, String path, byte[] data) throws IOException {
        // path is relative to the folder; a leading slash from a URL path still resolves inside
        // it, because File joins the parent and child.
        File file = new File(server.folder(), path);
        // Creates missing directories such as media before writing; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Forgets the SDK singleton, so that the next test starts it anew. */
    static void resetSdk() throws Exception {
        // Reflection on the private static field named instance; if that field is renamed, this
        // throws NoSuchFieldException.
        Field instance = AdSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A test's set-up: forgets the SDK singleton and starts the stand-in (see {@link #startServer}). */
    static AdServerStub resetSdkAndStartServer() throws Exception {
        resetSdk();
        return startServer();
    }

    /** A test's tear-down: stops the stand-in and forgets the SDK singleton. */
    static void stopServerAndResetSdk(AdServerStub server) throws Exception {
        server.stop();
        resetSdk();
    }

    /** A created, started and resumed Activity to show the ads in. */
    static Activity newActivity() {
        // setup() runs create, start, postCreate, resume and visible on the Robolectric
        // controller.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the SDK on context for the app "app-1". */
    static AdSessionManager initializeSdk(Context context) {
        // Returns the session manager so tests can read its caches; AdSdk keeps the singleton that
        // resetSdk clears.
        return AdSdk.initialize(context, new FiveAdConfig("app-1")).sessionManager;
    }

    /** A video ad for {@link #SLOT} with its movie and poster image served by {@code server}. */
    static JSONObject videoAd(AdServerStub server, int campaignId) throws JSONException {
        // The file names carry the campaign id, so several ads served together do not share media
        // files.
        JSONObject movie = resource(server, "/media/movie" + campaignId + ".mp4");
        JSONObject poster = resource(server, "/media/poster" + campaignId + ".png");
        // creativeFile and posterFile reuse the same JSON objects listed in resources, so serveAds
        // writes every file they name. expiryTime lies one hour after now, which keeps the ad
        // valid during a test. The impression link needs ratio 0 and the viewable link needs ratio
        // 0.5, both at play time 0.
        return new JSONObject()
                .put("id", "ad" + campaignId)
                .put("slotId", SLOT)
                .put("adId", new JSONObject().put("campaignId", campaignId).put("creativeId", 1))
                .put("contentParams", new JSONObject().put("id", "content" + campaignId))
                .put("resources", new JSONArray().put(movie).put(poster))
                .put("creativeFile", movie)
                .put("posterFile", poster)
                .put("adSize", new JSONObject().put("width", 320).put("height", 180).put("type", "W320_H180"))
                .put("creativeType", "MOVIE")
                .put("redirectType", "REDIRECT_IN_BROWSER")
                .put("duration", 1000)
                .put("expiryTime", System.currentTimeMillis() + 3600000L)
                .put("creatives", new JSONArray().put(new JSONObject().put("creativeId", 1)
                        .put("inFeed", new JSONObject())
                        .put("w320h180", new JSONObject())))
                .put("assets", new JSONArray().put(new JSONObject().put("type", 1)))
                .put("maxImpressions", 10)
                .put("impressionSpec", new JSONObject().put("link", link(0, 0)))
                .put("viewableSpec", new JSONObject().put("link", link(0, 0.5)));
    }

    static JSONObject resource(AdServerStub server, String path) throws JSONException {
        // Every resource is marked preload, so per AdResource it is fetched whole, which matches
        // preloadedResource.
        return new JSONObject().put("url", server.baseUrl() + path).put("preload", true);
    }

    static JSONObject link(int playTimeMs, double viewableRatio) throws JSONException {
        // The id repeats playTimeMs, and viewableTimeMs 0 lets the link fire on the first
        // qualifying visibility sample once playTimeMs is reached; link(0, 0) therefore fires on
        // the first sample with any numeric ratio.
        return new JSONObject().put("id", playTimeMs).put("playTimeMs", playTimeMs)
                .put("viewableRatio", viewableRatio).put("viewableTimeMs", 0);
    }

    /** The media config with one slot for {@code formatCodes}. */
    static JSONObject mediaConfig(int... formatCodes) throws JSONException {
        // suppressRate 0.0 and adCheckEnabled false keep the slot from suppressing requests or
        // going through the ad check.
        JSONArray formats = new JSONArray();
        for (int code : formatCodes) {
            formats.put(code);
        }
        return new JSONObject().put("errorReportEnabled", true)
                .put("slotConfigs", new JSONArray().put(new JSONObject().put("slotId", SLOT)
                        .put("formats", formats).put("suppressRate", 0.0).put("adCheckEnabled", false)));
    }

    /** Serves {@code ads} with a media config for {@code formatCodes}, and the ads' media files. */
    static void serveAds(AdServerStub server, JSONArray ads, int... formatCodes) throws Exception {
        // The ads and the media config go together into one ads.json file at the folder root.
        write(server, "ads.json", new JSONObject().put("ads", ads).put("mediaConfig", mediaConfig(formatCodes))
                .toString().getBytes("UTF-8"));
        for (int i = 0; i < ads.length(); i++) {
            JSONArray resources = ads.getJSONObject(i).getJSONArray("resources");
            for (int j = 0; j < resources.length(); j++) {
                String url = resources.getJSONObject(j).getString("url");
                // Each media file is 2048 bytes of a pattern offset by its index j in the ad's
                // resources, so a movie and its poster differ.
                byte[] data = new byte[2048];
                for (int k = 0; k < data.length; k++) {
                    data[k] = (byte) (k * 31 + j);
                }
                // Strips the base URL, leaving the path (for example /media/movie7.mp4) as the
                // file to write.
                write(server, url.substring(server.baseUrl().length()), data);
            }
        }
    }

    /** Runs the main looper until {@code condition} holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, so time spent sleeping counts toward the ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idle() runs the main-looper tasks that are due now, and the 20 ms sleep lets the
            // SDK's own threads advance.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after success runs the work that the condition's change queued on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preloaded resource at url, as the SDK's file store knows it. */
    static AdResource preloadedResource(String url) {
        AdResource resource = new AdResource();
        resource.url = url;
        resource.preload = true;
        return resource;
    }

    /** Waits until the SDK holds adCount ads and each of files is fully downloaded. */
    static void awaitCached(final AdSessionManager manager, final int adCount, final AdResource... files) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every listed file must be fully cached before the ad count is checked; an empty
                // files list checks only the count.
                for (AdResource file : files) {
                    CachedFile entry = manager.assetCache.getEntry(file);
                    if (entry == null || !entry.isFullyCached()) {
                        return false;
                    }
                }
                // An exact match, so extra cached ads keep the wait going until it times out.
                return manager.adCache.getCachedAdIds().size() == adCount;
            }
        });
    }

    /** Lets the media player play the downloaded movie, as one of durationMs. */
    static void setMovieDuration(AdSessionManager manager, AdResource movie, int durationMs) {
        // Registers media info keyed by the cached file's local path; getEntry must already return
        // an entry, which is why awaitCached runs first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.assetCache.getEntry(movie).getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Serves the ads, starts the SDK on context and waits until it holds them all and the first one's movie is
     * downloaded; the media player takes that movie to last durationMs.
     */
    static AdSessionManager startAndAwaitMovie(AdServerStub server, Context context, JSONArray ads, int durationMs,
            int... formatCodes) throws Exception {
        serveAds(server, ads, formatCodes);
        AdSessionManager manager = initializeSdk(context);
        // Only the first ad's movie is awaited; the other ads are waited for only by count.
        AdResource movie = preloadedResource(ads.getJSONObject(0).getJSONObject("creativeFile").getString("url"));
        awaitCached(manager, ads.length(), movie);
        setMovieDuration(manager, movie, durationMs);
        return manager;
    }

    /** The number of requests the server saw that contain part. */
    static int count(AdServerStub server, String part) {
        int n = 0;
        for (String request : server.requests()) {
            // Counts requests by substring, so a request that contains part twice still counts
            // once.
            n += request.contains(part) ? 1 : 0;
        }
        return n;
    }

    /** Waits until the server saw a request containing each of parts. */
    static void awaitRequests(final AdServerStub server, final String... parts) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String part : parts) {
                    if (count(server, part) == 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Plays the window compositor: hands the ad's listening TextureView its surface. */
    static boolean giveSurface(View view) {
        // Only a TextureView that already has a listener is handed a new 320x180 SurfaceTexture,
        // matching the W320_H180 ad size.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
            return true;
        }
        // Searches children depth-first and returns true after the first surface is handed out, so
        // at most one view gets a surface.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (giveSurface(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The first view of type in the tree, or null. */
    static <T> T find(View view, Class<T> type) {
        // Checks the view before its children, so a matching ViewGroup wins over the views inside
        // it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A FiveAdListener that records each callback by its name after "onFiveAd", with the error code if any. */
    static final class RecordingListener {
        /**
         * A synchronized list, because the test thread reads it while the callbacks add to it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final FiveAdListener listener = (FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FiveAdListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Example: a call to onFiveAdX(ad, code) records "X code", while a
                        // one-argument callback records just the name part.
                        events.add(method.getName().substring(8) + (args.length > 1 ? " " + args[1] : ""));
                        return null;
                    }
                });

        /** Runs the main looper until the listener heard event. */
        void awaitEvent(final String event) throws Exception {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // An exact string match, so an event recorded with an error code matches only
                    // the full "name code" text.
                    return events.contains(event);
                }
            });
        }

        /**
         * Runs AdViewUpdateTimer's 200 ms ticks on the main looper until the listener heard event,
         * giving the SDK's own threads real time between ticks.
         */
        void tickUntil(String event) throws InterruptedException {
            // At most 100 ticks of 200 ms, about 20 s of looper time; idleFor advances the paused
            // looper's clock and runs whatever falls due.
            for (int i = 0; i < 100 && !events.contains(event); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            // On failure, the message lists the events heard so far.
            assertTrue(event + " in " + events, events.contains(event));
        }
    }
}
