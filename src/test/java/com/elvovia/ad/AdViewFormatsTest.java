/*
 * Exercises the in-feed FiveAdView against a local ad server stub: ad() extends a stub video
 * creative with per-test JSON, start() serves and caches it, and play() attaches a view and runs
 * it to its start event. Assertions then read the view tree through buttons(), labels() and box(),
 * or wait on awaitSeen(), which watches both listener events and requests the server received.
 * Each test needs start() before play(), and setUp and tearDown reset the SDK and the server
 * around every test so no state carries between them.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.count;
import static com.elvovia.ad.AdTestSupport.giveSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.AdSize;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** AdController's formats through FiveAdView: placement, overlay buttons and the view-through creatives. */
@RunWith(RobolectricTestRunner.class)
public class AdViewFormatsTest {
    private AdServerStub server;
    private Activity activity;
    private AdSessionManager manager;
    /**
     * One recorder per test instance; events and listener are its shared list and callback, so
     * tests can clear or inspect what the listener heard.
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

    /** A video ad whose creative also holds creativeJson's keys; its "resource" is a PNG. */
    private JSONObject ad(int id, String creativeJson) throws Exception {
        // The base ad comes from the support class; only its first creative is extended, so every
        // key in creativeJson overrides or adds to that creative.
        JSONObject ad = AdTestSupport.videoAd(server, id);
        JSONObject creative = ad.getJSONArray("creatives").getJSONObject(0);
        JSONObject extra = new JSONObject(creativeJson);
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            creative.put(key, extra.get(key));
        }
        // The same end.png resource object is both listed in "resources" and set as the ad's
        // "resource", which is what the html test's {{image}} macro resolves to.
        JSONObject image = AdTestSupport.resource(server, "/media/end.png");
        ad.getJSONArray("resources").put(image).put(AdTestSupport.resource(server, "/media/logo.png"));
        return ad.put("resource", image);
    }

    /** Serves the ads for IN_FEED, starts the SDK and waits until all their files are cached. */
    private void start(JSONObject... ads) throws Exception {
        // Every ad goes into one IN_FEED response, so with two ads the SDK has a second one to
        // choose after the first is watched through.
        AdTestSupport.serveAds(server, new JSONArray(Arrays.asList(ads)), FiveAdFormat.IN_FEED.code);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 x 4 PNG is written so the image creative can decode it; the image test checks
        // for a non-null drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AdTestSupport.write(server, "media/end.png", png.toByteArray());
        manager = AdTestSupport.initializeSdk(activity);
        // Only the first and last movies are named: with two ads (ids 7 and 8) that is movie7.mp4
        // and movie8.mp4, since ids run from 7 to 6 + ads.length.
        AdTestSupport.awaitCached(manager, ads.length, resource("movie7.mp4"), resource("movie" + (6 + ads.length) + ".mp4"),
                resource("end.png"), resource("logo.png"));
        for (int id = 7; id < 7 + ads.length; id++) {
            // Every movie gets a 1000 ms duration, which the html test sees again as pt=1000 in
            // its questionnaire beacon.
            AdTestSupport.setMovieDuration(manager, resource("movie" + id + ".mp4"), 1000);
        }
    }

    private AdResource resource(String name) {
        return AdTestSupport.preloadedResource(server.baseUrl() + "/media/" + name);
    }

    /** A 320 x 240 FiveAdView on the screen that loaded an ad and started playing it. */
    private FiveAdView play() throws Exception {
        FiveAdView view = new FiveAdView(activity, AdTestSupport.SLOT, FiveAdFormat.IN_FEED);
        activity.setContentView(view, new ViewGroup.LayoutParams(320, 240));
        view.setListener(listener);
        view.loadAd(false);
        awaitSeen("Load");
        // The view must be given a surface before ticking, or the wait for Start would not end.
        assertTrue(giveSurface(view));
        recorder.tickUntil("Start");
        return view;
    }

    /** Waits until the listener heard, or the server was sent, part. */
    private void awaitSeen(final String part) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polling both sources lets one helper wait for event names such as "Click" and
                // for beacon query fragments such as "t=REPLAY".
                return count(server, part) > 0 || events.contains(part);
            }
        });
    }

    /** The views with a label in the tree, with label null; else the one labelled so. */
    private static List<TextView> buttons(View view, String label) {
        // Collects pre-order, parent before children, so labels() lists buttons in tree order and
        // the asserted strings depend on that order.
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView && (label == null || label.equals(((TextView) view).getText().toString()))) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(buttons(((ViewGroup) view).getChildAt(i), label));
        }
        return found;
    }

    private static String labels(View view) {
        String labels = "";
        for (TextView button : buttons(view, null)) {
            labels += button.getText() + ";";
        }
        return labels;
    }

    private static TextView button(View view, String label) {
        // Throws IndexOutOfBoundsException when no TextView carries the label, which fails the
        // test at that lookup.
        return buttons(view, label).get(0);
    }

    /** left, top, width and height of the view's params; the sound button's are its layout's. */
    private static List<Integer> box(View view) {
        // Only the sound button is matched by its label prefix, covering both "Sound on" and
        // "Sound off".
        boolean sound = view instanceof TextView && ((TextView) view).getText().toString().startsWith("Sound");
        // The cast assumes FrameLayout params; any other parent layout would throw
        // ClassCastException here.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) (sound ? (View) view.getParent() : view).getLayoutParams();
        return Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height);
    }

    @Test
    public void inFeedMovieShowsItsButtonsWhichActOnTheController() throws Exception {
        start(ad(7, "{inFeed: {buttonConfig: {topLeftDisplay: BEFORE_VIEW_THROUGH, topRightDisplay: ALL_TIME,"
                + " bottomRightDisplay: ALL_TIME, topLeftRatio: 0.1, topRightRatio: 0.1, bottomRightRatio: 0.1}},"
                + " replay: {mode: REPLAY_WITH_BEACON}}"));
        FiveAdView view = play();
        // The 320 x 180 ad is centered in the 320 x 240 view; the buttons are 32 px at its corners.
        assertEquals(Arrays.asList(0, 30, 320, 180), box(view.getChildAt(0)));
        assertEquals("Close;Learn more;Sound on;", labels(view));
        assertEquals(Arrays.asList(0, 0, 32, 32), box(button(view, "Close")));
        assertEquals(Arrays.asList(288, 0, 32, 32), box(button(view, "Learn more")));
        // The bottom-right button sits at 320 - 32 = 288 across and 30 + 180 - 32 = 178 down,
        // inside the ad's lower edge.
        assertEquals(Arrays.asList(288, 178, 32, 32), box(button(view, "Sound on")));

        // A click both flips the controller flag and stores the setting in the manager's ad
        // config, and the label turns to "Sound off".
        button(view, "Sound on").performClick();
        assertEquals(false, view.controller.soundEnabled.get());
        assertEquals(Ad.SoundSetting.DISABLED, manager.adCache.getAdConfig().soundEnabled);
        button(view, "Sound off").performClick();
        assertEquals(true, view.controller.soundEnabled.get());
        button(view, "Learn more").performClick();
        awaitSeen("Click");
        // The redirect opens as a started activity whose data carries the t=REDIRECT beacon
        // marker.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("t=REDIRECT"));
        // The replay after the view-through brings the buttons back.
        recorder.tickUntil("Replay");
        // The REPLAY_WITH_BEACON mode is what makes the server see a t=REPLAY request here.
        awaitSeen("t=REPLAY");
        assertEquals("Close;Learn more;Sound on;", labels(view));
        button(view, "Close").performClick();
        awaitSeen("Close");
        // Close empties the FiveAdView completely rather than hiding the ad.
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void htmlCreativeLoadsItsPageAndItsMacrosReachTheController() throws Exception {
        start(ad(7, "{html: {width: 160, height: 90, resources: [{url: '" + server.baseUrl() + "/media/logo.png', name: logo,"
                + " preload: true}], html: \"<img src='{{image}}'><img src='{{resource:logo}}'><a href='{{install-url}}'>\"}}"));
        FiveAdView view = play();
        MovieAdView movie = (MovieAdView) view.getChildAt(0);
        recorder.tickUntil("ViewThrough");
        // The WebView is added last, after view-through, so it is the movie view's final child.
        WebView web = (WebView) movie.getChildAt(movie.getChildCount() - 1);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(Arrays.asList(160, 90), Arrays.asList(web.getLayoutParams().width, web.getLayoutParams().height));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src='file://" + manager.assetCache.getCachedPath(resource("end.png")) + "'><img src='file://"
                + manager.assetCache.getCachedPath(resource("logo.png")) + "'><a href='https://macro.ad-sdk.example/click'>"));

        // Returning true shows the client intercepts macro URLs instead of letting the WebView
        // navigate.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/click"));
        awaitSeen("Click");
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/choice2");
        // The choice macro sends a questionnaire beacon carrying the playback state, such as the
        // 1000 ms position, followed by ch=2.
        awaitSeen("t=QUESTIONNAIRE&m=NORMAL&snd=1&pt=1000&vol=1.0&fl=0&its=");
        awaitSeen("&ch=2");
        // A replay releases the page for good.
        view.controller.replayWithBeacon(0);
        // The close macro still works after destroy, because the client keeps its link to the
        // controller.
        assertTrue(shadowOf(web).wasDestroyCalled());
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/close");
        awaitSeen("Close");
    }

    @Test
    public void imageCreativeShowsItsImageAndItsClickableAreaClicks() throws Exception {
        start(ad(7, "{image: {image: {x: 0, y: 0, width: 320, height: 180}, clickable: {x: 160, y: 90, width: 160, height: 90}}}"));
        MovieAdView movie = (MovieAdView) play().getChildAt(0);
        int children = movie.getChildCount();
        recorder.tickUntil("ViewThrough");
        // The image and then the clickable area are appended after the views present at start, so
        // they are read at indexes children and children + 1.
        ImageView image = (ImageView) movie.getChildAt(children);
        assertTrue(image.getDrawable() != null);
        assertEquals(Arrays.asList(0, 0, 320, 180), box(image));
        View clickable = movie.getChildAt(children + 1);
        // The clickable rectangle is applied as margins and size unchanged, 160, 90, 160, 90,
        // matching the ad's 320 x 180 units.
        assertEquals(Arrays.asList(160, 90, 160, 90), box(clickable));
        clickable.performClick();
        awaitSeen("Click");
    }

    @Test
    public void installDialogInstallClicksCancelAndBackClose() throws Exception {
        // Two ads, as an ad watched to its end is not chosen again.
        String dialog = "{installDialog: {title: 'Get the app', message: 'Free', installLabel: 'Install', cancelLabel: 'Later'}}";
        start(ad(7, dialog), ad(8, dialog));
        // Pass 0 ends with the cancel button, pass 1 with the back key; each pass must end in a
        // Close event.
        for (int i = 0; i < 2; i++) {
            events.clear();
            play();
            recorder.tickUntil("ViewThrough");
            AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            assertEquals("Get the app", shadowOf(shown).getTitle().toString());
            if (i == 0) {
                // Install sends Click without closing; the dialog is shown again so cancel can be
                // pressed on it.
                shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                awaitSeen("Click");
                shown.show();
                shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Back dismisses the dialog, and that dismissal alone leads to Close.
                assertTrue(!shown.isShowing());
            }
            awaitSeen("Close");
        }
    }

    @Test
    public void placementAndButtonRules() throws Exception {
        // The ad keeps its aspect ratio and is centered: letterboxed in a tall view, pillarboxed in a wide one.
        AdSize size = new AdSize();
        size.width = 320;
        size.height = 180;
        FrameLayout.LayoutParams p = FiveAdView.createLayout(640, 640, size).createLayoutParams();
        // Tall view: scale 640 / 320 = 2 gives 640 x 360, and the spare 640 - 360 = 280 is split
        // into 140 above and below.
        assertEquals(Arrays.asList(0, 140, 640, 360, 0, 140), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height, p.rightMargin, p.bottomMargin));
        p = FiveAdView.createLayout(400, 90, size).createLayoutParams();
        // Wide view: height limits the scale to 90 / 180 = 0.5, giving 160 x 90, and (400 - 160) /
        // 2 = 120 on each side.
        assertEquals(Arrays.asList(120, 0, 160, 90, 120, 0), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height, p.rightMargin, p.bottomMargin));

        // The movie shows the BEFORE_VIEW_THROUGH and ALL_TIME buttons, the end card the AFTER_VIEW_THROUGH and
        // ALL_TIME ones, and its replay brings the movie's back.
        start(ad(7, "{inFeed: {buttonConfig: {topLeftDisplay: AFTER_VIEW_THROUGH, topRightDisplay: BEFORE_VIEW_THROUGH,"
                + " bottomRightDisplay: ALL_TIME, topLeftRatio: 0.1, topRightRatio: 0.2, bottomRightRatio: 0.25}},"
                + " image: {clickable: {x: 0, y: 0, width: 10, height: 10}}}"));
        FiveAdView view = play();
        assertEquals("Learn more;Sound on;", labels(view));
        // Learn more: 0.2 of 320 is 64 px, placed at 320 - 64 = 256.
        assertEquals(Arrays.asList(256, 0, 64, 64), box(button(view, "Learn more")));
        // Sound: 0.25 of 320 is 80 px, at 320 - 80 = 240 and 30 + 180 - 80 = 130.
        assertEquals(Arrays.asList(240, 130, 80, 80), box(button(view, "Sound on")));
        // Before the end card shows, setSoundEnabled redraws the movie's sound button.
        view.setSoundEnabled(false);
        assertEquals("Learn more;Sound off;", labels(view));
        view.setSoundEnabled(true);
        recorder.tickUntil("ViewThrough");
        assertEquals("Close;Sound on;", labels(view));
        // The Close button on the end card follows topLeftRatio 0.1, so it is 32 px at the corner.
        assertEquals(Arrays.asList(0, 0, 32, 32), box(button(view, "Close")));
        // setSoundEnabled redraws the end card's sound button.
        view.setSoundEnabled(false);
        assertEquals("Close;Sound off;", labels(view));
        view.controller.replayWithBeacon(0);
        // The replay restores the movie's buttons but keeps sound off, and it leaves the
        // controller without a player.
        assertEquals("Learn more;Sound off;", labels(view));
        assertEquals(null, view.controller.player);

        // An interstitial end card always has its Learn more button, 0.09375 of the view wide, without a config.
        FrameLayout overlay = new FrameLayout(activity);
        // An INTERSTITIAL_PORTRAIT holder is built from the same ad, so this end card ignores the
        // ad's inFeed button config.
        new ImageAd(activity, manager.assetCache, new AdHolder2(view.controller.getLoadedAd().ad, FiveAdFormat.INTERSTITIAL_PORTRAIT),
                FiveAdView.createLayout(640, 360, size), (MovieAdView) view.getChildAt(0), new FrameLayout(activity), overlay,
                view.controller, view.controller.getAdSettings().image).show();
        assertEquals("Learn more;", labels(overlay));
        // 0.09375 of the 640 px width gives 60 px, placed at 640 - 60 = 580.
        assertEquals(Arrays.asList(580, 0, 60, 60), box(button(overlay, "Learn more")));
    }
}
