package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.internal.base_url.BaseUrlImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** Shared test set-up: the ad server stand-in on a folder, ad JSON, and waiting for the SDK. */
final class AdTestSupport {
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
        File file = new File(server.folder(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Forgets the SDK singleton, so that the next test starts it anew. */
    static void resetSdk() throws Exception {
        Field instance = AdSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A video ad for {@link #SLOT} with its movie and poster image served by {@code server}. */
    static JSONObject videoAd(AdServerStub server, int campaignId) throws JSONException {
        JSONObject movie = resource(server, "/media/movie" + campaignId + ".mp4");
        JSONObject poster = resource(server, "/media/poster" + campaignId + ".png");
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
        return new JSONObject().put("url", server.baseUrl() + path).put("preload", true);
    }

    static JSONObject link(int playTimeMs, double viewableRatio) throws JSONException {
        return new JSONObject().put("id", playTimeMs).put("playTimeMs", playTimeMs)
                .put("viewableRatio", viewableRatio).put("viewableTimeMs", 0);
    }

    /** The media config with one slot for {@code formatCodes}. */
    static JSONObject mediaConfig(int... formatCodes) throws JSONException {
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
        write(server, "ads.json", new JSONObject().put("ads", ads).put("mediaConfig", mediaConfig(formatCodes))
                .toString().getBytes("UTF-8"));
        for (int i = 0; i < ads.length(); i++) {
            JSONArray resources = ads.getJSONObject(i).getJSONArray("resources");
            for (int j = 0; j < resources.length(); j++) {
                String url = resources.getJSONObject(j).getString("url");
                byte[] data = new byte[2048];
                for (int k = 0; k < data.length; k++) {
                    data[k] = (byte) (k * 31 + j);
                }
                write(server, url.substring(server.baseUrl().length()), data);
            }
        }
    }

    /** Runs the main looper until {@code condition} holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
