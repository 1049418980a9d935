package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.RedirectType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/** J5 the video reward full screen and J7 click, through FiveAdVideoReward on the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardClickTest {
    private AdServerStub server;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final FiveAdListener listener = (FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {FiveAdListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    events.add(method.getName().substring(8) + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }
            });

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSdk();
        server = AdTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AdTestSupport.resetSdk();
    }

    /** The full-screen config: an end card with REPLAY, EXIT_FULL_SCREEN and REDIRECT buttons unless secondary is given. */
    private JSONObject rewardAd(String redirectType, String secondary) throws Exception {
        String image = "{url: '" + server.baseUrl() + "/media/poster7.png', preload: true}";
        String card = "{buttons: [{image: " + image + ", size: 0.2, action: REPLAY}, {image: " + image
                + ", size: 0.2, action: EXIT_FULL_SCREEN}, {image: " + image + ", size: 0.2, action: REDIRECT}],"
                + " redirectFlag: false}";
        JSONObject fullScreen = new JSONObject("{backgroundColor: '#000000',"
                + " primaryButton: {type: BUTTON_PLACEMENT_CONFIG, buttonPlacement: {buttons: []}},"
                + " secondaryButton: " + (secondary != null ? secondary : "{type: CALL_TO_ACTION, callToAction: " + card + "}") + ","
                + " playback: {keepPosition: false, sound: ENABLE}, close: {sound: DISABLE},"
                + " portrait: {defaultLayout: {clickRedirect: false}}, landscape: {defaultLayout: {clickRedirect: false}}}");
        JSONObject ad = AdTestSupport.videoAd(server, 7).put("redirectType", redirectType)
                .put("appUrl", "intent://open#Intent;scheme=example;end");
        ad.getJSONArray("creatives").getJSONObject(0).put("videoReward", new JSONObject()).put("fullScreen", fullScreen);
        return ad;
    }

    /** Starts the SDK on the ad, loads a reward for it, shows it full screen and waits for the movie's start. */
    private FiveAdVideoReward showReward(JSONObject ad) throws Exception {
        AdTestSupport.serveAds(server, new JSONArray().put(ad), FiveAdFormat.VIDEO_REWARD.code);
        final AdSessionManager manager = AdSdk.initialize(activity, new FiveAdConfig("app-1")).sessionManager;
        final AdResource movie = new AdResource();
        movie.url = ad.getJSONObject("creativeFile").getString("url");
        movie.preload = true;
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !manager.adController.getCachedAdIds().isEmpty() && manager.scheduler.getEntry(movie) != null
                        && manager.scheduler.getEntry(movie).isFullyCached();
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.scheduler.getEntry(movie).getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        FiveAdVideoReward reward = new FiveAdVideoReward(activity, AdTestSupport.SLOT);
        reward.setListener(listener);
        reward.loadAd(false);
        awaitEvent("Load");
        assertTrue(reward.show());
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertTrue(giveSurface(decor()));
        tickUntil("Start");
        return reward;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View decor() {
        return dialog().getWindow().getDecorView();
    }

    private void awaitEvent(final String event) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    private void awaitRequests(final String... parts) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String part : parts) {
                    if (count(part) == 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private int count(String part) {
        int n = 0;
        for (String request : server.requests()) {
            n += request.contains(part) ? 1 : 0;
        }
        return n;
    }

    private void tickUntil(String event) {
        for (int i = 0; i < 50 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    private static boolean giveSurface(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (giveSurface(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The first view of type in the tree. */
    private static <T> T find(View view, Class<T> type) {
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

    /** Clicks view and waits for onFiveAdClick; returns the activity started, or null. */
    private Intent click(View view) throws Exception {
        events.clear();
        view.performClick();
        awaitEvent("Click");
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the server saw n requests containing part. */
    private void awaitCount(final String part, final int n) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(part) == n;
            }
        });
    }

    /** The end card's button i: 0 REPLAY, 1 EXIT_FULL_SCREEN, 2 REDIRECT. */
    private View cardButton(int i) {
        AdLayoutView card = find(decor(), AdLayoutView.class);
        return find(card, LinearLayout.class).getChildAt(i);
    }

    private static final String HTML_LAYOUT = "{width: 320, height: 180, elements: [{x: 0, y: 0, width: 320, height: 90,"
            + " content: {type: HTML, html: {html: \"<a href='{{install-url}}'>go</a>\", width: 320, height: 90}}},"
            + " {x: 0, y: 90, width: 320, height: 90, content: {type: MOVIE, movie: {}}}],"
            + " hitAreas: [{x: 0, y: 90, width: 320, height: 90, action: {type: OPEN_URL, url: 'https://example.com/page'}}]}";

    @Test
    public void rewardShowsFullScreenPlaysToTheEndCardAndCloses() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(320, find(decor(), MovieAdView.class).getLayoutParams().width);
        // The UI tick refits the movie when the screen turns.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.widthPixels = 470;
        metrics.heightPixels = 320;
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(470, find(decor(), MovieAdView.class).getLayoutParams().width);
        giveSurface(decor());
        // Back does not close a reward before its end.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(decor(), AdLayoutView.class));
        awaitRequests("af=8&ad=7-1&t=ENTER_FULL_SCREEN&m=FULL_SCREEN", "t=VIEW_THROUGH&m=FULL_SCREEN");

        dialog().onBackPressed();
        awaitEvent("Close");
        assertFalse(dialog().isShowing());
        assertEquals(FiveAdState.CLOSED, reward.getState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        awaitRequests("t=CLOSE&m=FULL_SCREEN&snd=0");
    }

    @Test
    public void clickOnTheMovieOpensTheRedirectInTheBrowser() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        Intent browser = click(find(decor(), AdViewBase.class));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(null, browser.getPackage());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.baseUrl()
                + "/beacon?app=app-1&pkg=org.robolectric.default&sw=320&sh=470&sl=slot-1&af=8&ad=7-1&t=REDIRECT&m=FULL_SCREEN&"));
        assertEquals(0, count("t=REDIRECT"));
        // The app's close while the ad shows full screen closes the full screen too.
        reward.close();
        awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void redirectTypes() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("BEACON", null));
        View movie = find(decor(), AdViewBase.class);
        Ad ad = reward.controller.adShowHelper.getLoadedAd().ad;
        // BEACON only sends the REDIRECT beacon.
        assertNull(click(movie));
        awaitCount("t=REDIRECT&m=FULL_SCREEN", 1);
        // REDIRECT_TO_APP sends it and opens the app URL as a browsable intent.
        ad.redirectType = RedirectType.REDIRECT_TO_APP;
        Intent app = click(movie);
        assertEquals("example://open", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        awaitCount("t=REDIRECT&m=FULL_SCREEN", 2);
        // An app URL that does not parse, or none, falls back to the redirect in the browser.
        for (String appUrl : new String[] {"intent://x#Intent;bogus;end", null}) {
            ad.appUrl = appUrl;
            Intent browser = click(movie);
            assertTrue(browser.getDataString().contains("t=REDIRECT&m=FULL_SCREEN"));
        }
        awaitCount("t=REDIRECT&m=FULL_SCREEN", 3);
        // With the redirect flag, the full screen closes once the app is no longer in the foreground.
        Ad.getCreative(ad, AdTestSupport.SLOT).fullScreen.primaryButton.buttonPlacement.redirectFlag = true;
        click(movie);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertTrue(dialog().isShowing());
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        tickUntil("Close");
    }

    @Test
    public void endCardReplaysRedirectsAndExits() throws Exception {
        showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        cardButton(0).performClick();
        awaitEvent("Replay");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(decor(), AdLayoutView.class));
        events.clear();
        assertTrue(giveSurface(decor()));
        tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequests("t=REPLAY&m=FULL_SCREEN");

        assertTrue(click(cardButton(2)).getDataString().contains("t=REDIRECT&m=FULL_SCREEN"));
        cardButton(1).performClick();
        awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void endActionReplayThenExit() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("REDIRECT_IN_BROWSER", "{type: REPLAY}"));
        tickUntil("ViewThrough");
        awaitEvent("Replay");
        shadowOf(Looper.getMainLooper()).idle();
        Ad.getCreative(reward.controller.adShowHelper.getLoadedAd().ad, AdTestSupport.SLOT).fullScreen.secondaryButton.type =
                Ad.AdConfig.SecondaryButton.Type.EXIT_FULL_SCREEN;
        events.clear();
        assertTrue(giveSurface(decor()));
        tickUntil("ViewThrough");
        awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void customLayoutsWithHtmlMacrosAndOpenUrl() throws Exception {
        JSONObject ad = rewardAd("REDIRECT_IN_BROWSER", "{type: CUSTOM_LAYOUT, customLayout: " + HTML_LAYOUT + "}");
        JSONObject fullScreen = ad.getJSONArray("creatives").getJSONObject(0).getJSONObject("fullScreen");
        for (String orientation : new String[] {"portrait", "landscape"}) {
            fullScreen.put(orientation, new JSONObject("{customLayout: {content: " + HTML_LAYOUT + ", clickRedirect: false}}"));
        }
        fullScreen.put("primaryButton", new JSONObject("{type: CUSTOM_LAYOUT_CONFIG, customLayout: " + HTML_LAYOUT + "}"));
        showReward(ad);
        // The primary view's custom layout holds the movie; after the end the secondary one takes it.
        CustomLayoutView primary = find(decor(), CustomLayoutView.class);
        assertEquals(primary, find(decor(), MovieAdView.class).getParent());
        tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        CustomLayoutView layout = find(decor(), CustomLayoutView.class);
        assertTrue(layout != primary && find(layout, MovieAdView.class) != null);
        WebView web = find(layout, WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/choice3"));
        awaitRequests("t=QUESTIONNAIRE&m=FULL_SCREEN&snd=1&pt=1000&vol=1.0&fl=0&its=");
        assertEquals(1, count("&ch=3"));
        events.clear();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/click"));
        awaitEvent("Click");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("t=REDIRECT"));

        long now = SystemClock.uptimeMillis();
        float y = layout.getHeight() * 3 / 4f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
        awaitRequests("t=OPEN_URL&m=FULL_SCREEN", "to=https%3A%2F%2Fexample.com%2Fpage");
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // The close macro closes the full screen: the dialog goes, the orientation is restored.
        events.clear();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/close"));
        awaitEvent("Close");
        assertFalse(dialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals("[Close]", events.toString());
    }

    @Test
    public void swipeDismissesTheEndCard() throws Exception {
        showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        AdLayoutView card = find(decor(), AdLayoutView.class);
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 5, 200, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 400, 0));
        tickUntil("Close");
        assertFalse(dialog().isShowing());
    }
}
