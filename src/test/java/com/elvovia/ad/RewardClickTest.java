/*
 * Drives a video reward through FiveAdVideoReward end to end: the ad is served by AdServerStub,
 * loaded, shown in a full-screen dialog and played by ticking the main looper. rewardAd builds the
 * ad JSON with a full-screen config, and showReward loads and shows it until the movie starts. The
 * tests then act on the dialog's views and check listener events, beacon requests seen by the
 * server and intents started on the activity. Several tests change the loaded Ad in place between
 * clicks, so the next click follows the new settings without a reload. Each test shows one reward,
 * so the latest dialog is always the reward's.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.awaitRequests;
import static com.elvovia.ad.AdTestSupport.count;
import static com.elvovia.ad.AdTestSupport.find;
import static com.elvovia.ad.AdTestSupport.giveSurface;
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
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.RedirectType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/** The video reward's full screen and its clicks, through FiveAdVideoReward on the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardClickTest {
    private AdServerStub server;
    private Activity activity;
    /**
     * Listener events are recorded by name; events and listener are aliases of the recorder's list
     * and listener, so clearing events clears the recorder.
     */
    private final AdTestSupport.RecordingListener recorder = new AdTestSupport.RecordingListener();
    private final List<String> events = recorder.events;
    private final FiveAdListener listener = recorder.listener;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.resetSdkAndStartServer();
        activity = AdTestSupport.newActivity();
    }

    @After
    public void tearDown() throws Exception {
        AdTestSupport.stopServerAndResetSdk(server);
    }

    /**
     * The full-screen config: an EXIT_FULL_SCREEN button on the movie, and an end card with REPLAY,
     * EXIT_FULL_SCREEN and REDIRECT buttons unless secondary is given.
     */
    private JSONObject rewardAd(String redirectType, String secondary) throws Exception {
        // The button image is served by the same server and preloaded, so showReward can wait for
        // it to be cached.
        String image = "{url: '" + server.baseUrl() + "/media/poster7.png', preload: true}";
        String card = "{buttons: [{image: " + image + ", size: 0.2, action: REPLAY}, {image: " + image
                + ", size: 0.2, action: EXIT_FULL_SCREEN}, {image: " + image + ", size: 0.2, action: REDIRECT}],"
                + " redirectFlag: false}";
        // The JSON uses unquoted keys and single quotes, which org.json accepts. Click redirect is
        // off in both orientations, so clicks act through the views under test.
        JSONObject fullScreen = new JSONObject("{backgroundColor: '#000000',"
                + " primaryButton: {type: BUTTON_PLACEMENT_CONFIG, buttonPlacement: {buttons: [{image: " + image
                + ", size: 0.2, action: EXIT_FULL_SCREEN}]}},"
                + " secondaryButton: " + (secondary != null ? secondary : "{type: CALL_TO_ACTION, callToAction: " + card + "}") + ","
                + " playback: {keepPosition: false, sound: ENABLE}, close: {sound: DISABLE},"
                + " portrait: {defaultLayout: {clickRedirect: false}}, landscape: {defaultLayout: {clickRedirect: false}}}");
        JSONObject ad = AdTestSupport.videoAd(server, 7).put("redirectType", redirectType)
                .put("appUrl", "intent://open#Intent;scheme=example;end");
        // videoReward and fullScreen are added to the first creative, the one the reward shows.
        ad.getJSONArray("creatives").getJSONObject(0).put("videoReward", new JSONObject()).put("fullScreen", fullScreen);
        return ad;
    }

    /** Starts the SDK on the ad, loads a reward for it, shows it full screen and waits for the movie's start. */
    private FiveAdVideoReward showReward(JSONObject ad) throws Exception {
        AdSessionManager manager = AdTestSupport.startAndAwaitMovie(server, activity, new JSONArray().put(ad), 1000,
                FiveAdFormat.VIDEO_REWARD.code);
        // The buttons' image is the poster.
        AdTestSupport.awaitCached(manager, 1, AdTestSupport.preloadedResource(server.baseUrl() + "/media/poster7.png"));
        FiveAdVideoReward reward = new FiveAdVideoReward(activity, AdTestSupport.SLOT);
        reward.setListener(listener);
        reward.loadAd(false);
        recorder.awaitEvent("Load");
        assertTrue(reward.show());
        // show returns before the dialog is visible, so the wait polls until the latest dialog is
        // showing.
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The movie needs a surface before playback can begin; giveSurface returns false when it
        // finds nothing to give one to.
        assertTrue(giveSurface(decor()));
        recorder.tickUntil("Start");
        return reward;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View decor() {
        return dialog().getWindow().getDecorView();
    }

    /** Clicks view and waits for onFiveAdClick; returns the activity started, or null. */
    private Intent click(View view) throws Exception {
        // Clearing first makes awaitEvent wait for this click's event rather than an older one.
        events.clear();
        view.performClick();
        recorder.awaitEvent("Click");
        // getNextStartedActivity consumes the queued intent, so each call sees only what this
        // click started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the server saw n requests containing part. */
    private void awaitCount(final String part, final int n) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition demands equality, so a count that passes n never satisfies it.
                return count(server, part) == n;
            }
        });
    }

    /** The end card's button i: 0 REPLAY, 1 EXIT_FULL_SCREEN, 2 REDIRECT. */
    private View cardButton(int i) {
        // The end card's first LinearLayout is the button stack, with its children in config
        // order.
        AdLayoutView card = find(decor(), AdLayoutView.class);
        return find(card, LinearLayout.class).getChildAt(i);
    }

    /**
     * The top half holds HTML whose link uses the install-url macro, and the bottom half holds the
     * movie under a hit area that opens a URL.
     */
    private static final String HTML_LAYOUT = "{width: 320, height: 180, elements: [{x: 0, y: 0, width: 320, height: 90,"
            + " content: {type: HTML, html: {html: \"<a href='{{install-url}}'>go</a>\", width: 320, height: 90}}},"
            + " {x: 0, y: 90, width: 320, height: 90, content: {type: MOVIE, movie: {}}}],"
            + " hitAreas: [{x: 0, y: 90, width: 320, height: 90, action: {type: OPEN_URL, url: 'https://example.com/page'}}]}";

    @Test
    public void rewardShowsFullScreenPlaysToTheEndCardAndCloses() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        // While full screen, the reward locks the activity to sensor landscape; closing restores
        // it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The movie takes the screen width: 320 at first, then 470 after the metrics change below.
        assertEquals(320, find(decor(), MovieAdView.class).getLayoutParams().width);
        // The UI tick refits the movie when the screen turns.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.widthPixels = 470;
        metrics.heightPixels = 320;
        // Idling 200 ms lets the UI tick run and notice the new screen size.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(470, find(decor(), MovieAdView.class).getLayoutParams().width);
        giveSurface(decor());
        // Back does not close a reward before its end.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        recorder.tickUntil("ViewThrough");
        // Idling adds the end card that appears after ViewThrough.
        shadowOf(Looper.getMainLooper()).idle();
        // The end card shows its own stack of buttons, once.
        AdLayoutView card = find(decor(), AdLayoutView.class);
        // Counts the card's direct LinearLayout children, so a stack added twice would show as 2.
        int stacks = 0;
        for (int i = 0; i < card.getChildCount(); i++) {
            stacks += card.getChildAt(i) instanceof LinearLayout ? 1 : 0;
        }
        assertEquals(1, stacks);
        assertEquals(3, find(card, LinearLayout.class).getChildCount());
        awaitRequests(server, "af=8&ad=7-1&t=ENTER_FULL_SCREEN&m=FULL_SCREEN", "t=VIEW_THROUGH&m=FULL_SCREEN");

        // After the end, back does close the reward.
        dialog().onBackPressed();
        recorder.awaitEvent("Close");
        assertFalse(dialog().isShowing());
        assertEquals(FiveAdState.CLOSED, reward.getState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        awaitRequests(server, "t=CLOSE&m=FULL_SCREEN&snd=0");
    }

    @Test
    public void clickOnTheMovieOpensTheRedirectInTheBrowser() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        Intent browser = click(find(decor(), AdViewBase.class));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // No package is set, so any app that handles ACTION_VIEW, such as a browser, may open it.
        assertEquals(null, browser.getPackage());
        // The redirect goes through the server's beacon URL, so the SDK sends no REDIRECT beacon
        // itself, as the next line checks.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.baseUrl()
                + "/beacon?app=app-1&pkg=org.robolectric.default&sw=320&sh=470&sl=slot-1&af=8&ad=7-1&t=REDIRECT&m=FULL_SCREEN&"));
        assertEquals(0, count(server, "t=REDIRECT"));
        // The app's close while the ad shows full screen closes the full screen too.
        reward.close();
        recorder.awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void primaryButtonExitsTheFullScreen() throws Exception {
        showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        // The movie's own LinearLayout holds the primary config's single EXIT_FULL_SCREEN button.
        LinearLayout buttons = find(find(decor(), AdViewBase.class), LinearLayout.class);
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        recorder.awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void redirectTypes() throws Exception {
        FiveAdVideoReward reward = showReward(rewardAd("BEACON", null));
        View movie = find(decor(), AdViewBase.class);
        // This Ad object is changed in place below; each click reads the current values.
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
        // The two fallback clicks together raise the count from 2 to 3.
        awaitCount("t=REDIRECT&m=FULL_SCREEN", 3);
        // With the redirect flag, the full screen closes once the app is no longer in the foreground.
        Ad.getCreative(ad, AdTestSupport.SLOT).fullScreen.primaryButton.buttonPlacement.redirectFlag = true;
        click(movie);
        // After 400 ms the app still runs in the foreground, so the dialog stays.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertTrue(dialog().isShowing());
        // An empty list of running processes makes the app look not in the foreground, so the next
        // ticks close the full screen.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        recorder.tickUntil("Close");
    }

    @Test
    public void endCardReplaysRedirectsAndExits() throws Exception {
        showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        recorder.tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        // Button 0 is REPLAY; it removes the end card and starts the movie again, which needs a
        // new surface.
        cardButton(0).performClick();
        recorder.awaitEvent("Replay");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(decor(), AdLayoutView.class));
        events.clear();
        assertTrue(giveSurface(decor()));
        recorder.tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequests(server, "t=REPLAY&m=FULL_SCREEN");

        // Button 2 redirects through the beacon URL; button 1 then exits.
        assertTrue(click(cardButton(2)).getDataString().contains("t=REDIRECT&m=FULL_SCREEN"));
        cardButton(1).performClick();
        recorder.awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void endActionReplayThenExit() throws Exception {
        // With a REPLAY secondary button there is no end card: the movie replays by itself after
        // ViewThrough.
        FiveAdVideoReward reward = showReward(rewardAd("REDIRECT_IN_BROWSER", "{type: REPLAY}"));
        recorder.tickUntil("ViewThrough");
        recorder.awaitEvent("Replay");
        shadowOf(Looper.getMainLooper()).idle();
        // Switching the loaded ad's secondary type to EXIT_FULL_SCREEN makes the second end close
        // the full screen.
        Ad.getCreative(reward.controller.adShowHelper.getLoadedAd().ad, AdTestSupport.SLOT).fullScreen.secondaryButton.type =
                Ad.AdConfig.SecondaryButton.Type.EXIT_FULL_SCREEN;
        events.clear();
        assertTrue(giveSurface(decor()));
        recorder.tickUntil("ViewThrough");
        recorder.awaitEvent("Close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void customLayoutsWithHtmlMacrosAndOpenUrl() throws Exception {
        // The same custom layout is set for the secondary button, both orientations and the
        // primary button.
        JSONObject ad = rewardAd("REDIRECT_IN_BROWSER", "{type: CUSTOM_LAYOUT, customLayout: " + HTML_LAYOUT + "}");
        JSONObject fullScreen = ad.getJSONArray("creatives").getJSONObject(0).getJSONObject("fullScreen");
        for (String orientation : new String[] {"portrait", "landscape"}) {
            fullScreen.put(orientation, new JSONObject("{customLayout: {content: " + HTML_LAYOUT + ", clickRedirect: false}}"));
        }
        fullScreen.put("primaryButton", new JSONObject("{type: CUSTOM_LAYOUT_CONFIG, customLayout: " + HTML_LAYOUT + "}"));
        showReward(ad);
        // The primary view's custom layout holds the movie; after the end the secondary one takes it.
        CustomLayoutView primary = find(decor(), CustomLayoutView.class);
        // The movie sits directly in the primary custom layout.
        assertEquals(primary, find(decor(), MovieAdView.class).getParent());
        recorder.tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        CustomLayoutView layout = find(decor(), CustomLayoutView.class);
        // After the end a different custom layout is shown, and it holds the movie.
        assertTrue(layout != primary && find(layout, MovieAdView.class) != null);
        WebView web = find(layout, WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The choice3 macro URL is taken over (true) and sends a QUESTIONNAIRE beacon carrying
        // ch=3.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/choice3"));
        awaitRequests(server, "t=QUESTIONNAIRE&m=FULL_SCREEN&snd=1&pt=1000&vol=1.0&fl=0&its=");
        assertEquals(1, count(server, "&ch=3"));
        events.clear();
        // The click macro raises onFiveAdClick and opens the redirect beacon URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/click"));
        recorder.awaitEvent("Click");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("t=REDIRECT"));

        long now = SystemClock.uptimeMillis();
        // Three quarters of the height lands in the lower half, inside the hit area.
        float y = layout.getHeight() * 3 / 4f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
        // The OPEN_URL beacon carries the target URL encoded, and the target itself is opened.
        awaitRequests(server, "t=OPEN_URL&m=FULL_SCREEN", "to=https%3A%2F%2Fexample.com%2Fpage");
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // The close macro closes the full screen: the dialog goes, the orientation is restored.
        events.clear();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/close"));
        recorder.awaitEvent("Close");
        assertFalse(dialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Only Close was raised after the clear: the macro closes without any other callback.
        assertEquals("[Close]", events.toString());
    }

    @Test
    public void swipeDismissesTheEndCard() throws Exception {
        showReward(rewardAd("REDIRECT_IN_BROWSER", null));
        recorder.tickUntil("ViewThrough");
        shadowOf(Looper.getMainLooper()).idle();
        AdLayoutView card = find(decor(), AdLayoutView.class);
        long now = SystemClock.uptimeMillis();
        // A drag from y 5 down to 400 dismisses the end card, which closes the full screen.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 5, 200, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 400, 0));
        recorder.tickUntil("Close");
        assertFalse(dialog().isShowing());
    }
}
