package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/** J8: AdController's formats through FiveAdView: placement, overlay buttons and the view-through creatives. */
@RunWith(RobolectricTestRunner.class)
public class AdViewFormatsTest {
    private AdServerStub server;
    private Activity activity;
    private AdSessionManager manager;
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

    /** A video ad whose creative also holds creativeJson's keys; its "resource" is a PNG. */
    private JSONObject ad(int id, String creativeJson) throws Exception {
        JSONObject ad = AdTestSupport.videoAd(server, id);
        JSONObject creative = ad.getJSONArray("creatives").getJSONObject(0);
        JSONObject extra = new JSONObject(creativeJson);
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            creative.put(key, extra.get(key));
        }
        JSONObject image = AdTestSupport.resource(server, "/media/end.png");
        ad.getJSONArray("resources").put(image).put(AdTestSupport.resource(server, "/media/logo.png"));
        return ad.put("resource", image);
    }

    /** Serves the ads for IN_FEED, starts the SDK and waits until all their files are cached. */
    private void start(final JSONObject... ads) throws Exception {
        AdTestSupport.serveAds(server, new JSONArray(Arrays.asList(ads)), FiveAdFormat.IN_FEED.code);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AdTestSupport.write(server, "media/end.png", png.toByteArray());
        manager = AdSdk.initialize(activity, new FiveAdConfig("app-1")).sessionManager;
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String name : new String[] {"movie7.mp4", "movie" + (6 + ads.length) + ".mp4", "end.png", "logo.png"}) {
                    if (manager.scheduler.getCachedPath(resource(name)) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        for (int id = 7; id < 7 + ads.length; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.scheduler.getCachedPath(resource("movie" + id + ".mp4"))),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private AdResource resource(String name) {
        AdResource r = new AdResource();
        r.url = server.baseUrl() + "/media/" + name;
        r.preload = true;
        return r;
    }

    /** A 320 x 240 FiveAdView on the screen that loaded an ad and started playing it. */
    private FiveAdView play() throws Exception {
        FiveAdView view = new FiveAdView(activity, AdTestSupport.SLOT, FiveAdFormat.IN_FEED);
        activity.setContentView(view, new ViewGroup.LayoutParams(320, 240));
        view.setListener(listener);
        view.loadAd(false);
        awaitSeen("Load");
        assertTrue(giveSurface(view));
        tickUntil("Start");
        return view;
    }

    /** Waits until the listener heard, or the server was sent, part. */
    private void awaitSeen(final String part) throws Exception {
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String seen : server.requests()) {
                    if (seen.contains(part)) {
                        return true;
                    }
                }
                return events.contains(part);
            }
        });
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

    /** The views with a label in the tree, with label null; else the one labelled so. */
    private static List<TextView> buttons(View view, String label) {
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
        return buttons(view, label).get(0);
    }

    /** left, top, width and height of the view's params; the sound button's are its layout's. */
    private static List<Integer> box(View view) {
        boolean sound = view instanceof TextView && ((TextView) view).getText().toString().startsWith("Sound");
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) (sound ? (View) view.getParent() : view).getLayoutParams();
        return Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height);
    }

    @Test
    public void inFeedMovieShowsItsButtonsWhichActOnTheController() throws Exception {
        start(ad(7, "{inFeed: {buttonConfig: {topLeftDisplay: BEFORE_VIEW_THROUGH, topRightDisplay: ALL_TIME,"
                + " bottomRightDisplay: ALL_TIME, topLeftRatio: 0.1, topRightRatio: 0.1, bottomRightRatio: 0.1}}}"));
        FiveAdView view = play();
        // The 320 x 180 ad is centered in the 320 x 240 view; the buttons are 32 px at its corners.
        assertEquals(Arrays.asList(0, 30, 320, 180), box(view.getChildAt(0)));
        assertEquals("Replay;Learn more;Sound on;", labels(view));
        assertEquals(Arrays.asList(0, 0, 32, 32), box(button(view, "Replay")));
        assertEquals(Arrays.asList(288, 0, 32, 32), box(button(view, "Learn more")));
        assertEquals(Arrays.asList(288, 178, 32, 32), box(button(view, "Sound on")));

        button(view, "Sound on").performClick();
        assertEquals(false, view.controller.soundEnabled.get());
        assertEquals(Ad.SoundSetting.DISABLED, manager.adController.getAdConfig().soundEnabled);
        button(view, "Sound off").performClick();
        assertEquals(true, view.controller.soundEnabled.get());
        button(view, "Learn more").performClick();
        awaitSeen("Click");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("t=REDIRECT"));
        button(view, "Replay").performClick();
        awaitSeen("t=REPLAY");
        assertTrue(giveSurface(view));

        tickUntil("ViewThrough");
        assertEquals("", labels(view));
        view.close();
        awaitSeen("Close");
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void htmlCreativeLoadsItsPageAndItsMacrosReachTheController() throws Exception {
        start(ad(7, "{html: {width: 160, height: 90, resources: [{url: '" + server.baseUrl() + "/media/logo.png', name: logo,"
                + " preload: true}], html: \"<img src='{{image}}'><img src='{{resource:logo}}'><a href='{{install-url}}'>\"}}"));
        FiveAdView view = play();
        MovieAdView movie = (MovieAdView) view.getChildAt(0);
        tickUntil("ViewThrough");
        WebView web = (WebView) movie.getChildAt(movie.getChildCount() - 1);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(Arrays.asList(160, 90), Arrays.asList(web.getLayoutParams().width, web.getLayoutParams().height));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src='file://" + manager.scheduler.getCachedPath(resource("end.png")) + "'><img src='file://"
                + manager.scheduler.getCachedPath(resource("logo.png")) + "'><a href='https://macro.ad-sdk.example/click'>"));

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/click"));
        awaitSeen("Click");
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/choice2");
        awaitSeen("t=QUESTIONNAIRE&m=NORMAL&snd=1&pt=1000&vol=1.0&fl=0&its=");
        awaitSeen("&ch=2");
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://macro.ad-sdk.example/close");
        awaitSeen("Close");
    }

    @Test
    public void imageCreativeShowsItsImageAndItsClickableAreaClicks() throws Exception {
        start(ad(7, "{image: {image: {x: 0, y: 0, width: 320, height: 180}, clickable: {x: 160, y: 90, width: 160, height: 90}}}"));
        MovieAdView movie = (MovieAdView) play().getChildAt(0);
        int children = movie.getChildCount();
        tickUntil("ViewThrough");
        ImageView image = (ImageView) movie.getChildAt(children);
        assertTrue(image.getDrawable() != null);
        assertEquals(Arrays.asList(0, 0, 320, 180), box(image));
        View clickable = movie.getChildAt(children + 1);
        assertEquals(Arrays.asList(160, 90, 160, 90), box(clickable));
        clickable.performClick();
        awaitSeen("Click");
    }

    @Test
    public void installDialogInstallClicksCancelAndBackClose() throws Exception {
        // Two ads, as an ad watched to its end is not chosen again.
        String dialog = "{installDialog: {title: 'Get the app', message: 'Free', installLabel: 'Install', cancelLabel: 'Later'}}";
        start(ad(7, dialog), ad(8, dialog));
        for (int i = 0; i < 2; i++) {
            events.clear();
            play();
            tickUntil("ViewThrough");
            AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            assertEquals("Get the app", shadowOf(shown).getTitle().toString());
            if (i == 0) {
                shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                awaitSeen("Click");
                shown.show();
                shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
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
        assertEquals(Arrays.asList(0, 140, 640, 360, 0, 140), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height, p.rightMargin, p.bottomMargin));
        p = FiveAdView.createLayout(400, 90, size).createLayoutParams();
        assertEquals(Arrays.asList(120, 0, 160, 90, 120, 0), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height, p.rightMargin, p.bottomMargin));

        // The movie shows the BEFORE_VIEW_THROUGH and ALL_TIME buttons, the end card the AFTER_VIEW_THROUGH and
        // ALL_TIME ones, and its replay brings the movie's back.
        start(ad(7, "{inFeed: {buttonConfig: {topLeftDisplay: AFTER_VIEW_THROUGH, topRightDisplay: BEFORE_VIEW_THROUGH,"
                + " bottomRightDisplay: ALL_TIME, topLeftRatio: 0.1, topRightRatio: 0.2, bottomRightRatio: 0.25}},"
                + " image: {clickable: {x: 0, y: 0, width: 10, height: 10}}}"));
        FiveAdView view = play();
        assertEquals("Learn more;Sound on;", labels(view));
        assertEquals(Arrays.asList(256, 0, 64, 64), box(button(view, "Learn more")));
        assertEquals(Arrays.asList(240, 130, 80, 80), box(button(view, "Sound on")));
        tickUntil("ViewThrough");
        assertEquals("Replay;Sound on;", labels(view));
        assertEquals(Arrays.asList(0, 0, 32, 32), box(button(view, "Replay")));
        // setSoundEnabled redraws the end card's sound button.
        view.setSoundEnabled(false);
        assertEquals("Replay;Sound off;", labels(view));
        button(view, "Replay").performClick();
        assertEquals("Learn more;Sound off;", labels(view));
        assertEquals(null, view.controller.player);

        // An interstitial end card always has its Learn more button, 0.09375 of the view wide, without a config.
        FrameLayout overlay = new FrameLayout(activity);
        new ImageAd(activity, manager.scheduler, new AdHolder2(view.controller.getLoadedAd().ad, FiveAdFormat.INTERSTITIAL_PORTRAIT),
                FiveAdView.createLayout(640, 360, size), (MovieAdView) view.getChildAt(0), new FrameLayout(activity), overlay,
                view.controller, view.controller.getAdSettings().image).show();
        assertEquals("Learn more;", labels(overlay));
        assertEquals(Arrays.asList(580, 0, 60, 60), box(button(overlay, "Learn more")));
    }
}
