/*
 * Drives FiveAdCustomLayout against a local ad server stub, with custom layouts written as JSON
 * strings. show() puts the layout, and an optional full-screen config, into a stub video creative,
 * loads it at 640 x 360 px and feeds a surface until Start. Tests then tap the view, tick the main
 * looper and read the child views, the hit-area lookup and the beacons the server received.
 * Layouts are 320 x 180 units, so each unit is 2 px, and the helpers' numbers assume that scale.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.awaitRequests;
import static com.elvovia.ad.AdTestSupport.count;
import static com.elvovia.ad.AdTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.custom_layout.LayoutActionType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/** A CUSTOM_LAYOUT ad on the ad server stand-in, its elements, their conditions and its hit areas. */
@RunWith(RobolectricTestRunner.class)
public class CustomLayoutTest {
    /** The layout is 320 x 180 units and shown at 640 x 360 px: every unit is 2 px. */
    private static final String MOVIE = "{width: 320, height: 180, content: {type: MOVIE,"
            + " movie: {cropRect: {x: 80, y: 45, width: 160, height: 90}}}}";
    private AdServerStub server;
    private Activity activity;
    /**
     * One recorder per test instance, whose events list and listener are shared with the view and
     * read by the tests.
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

    private String poster() {
        // Each poster() call returns a fresh JSON string for the same preloaded poster7.png, so
        // several elements can reuse that one cached file.
        return "{url: '" + server.baseUrl() + "/media/poster7.png', preload: true}";
    }

    private static String area(int x, int width, int priority, String condition, String action) {
        // Every hit area covers y 0 to 90 units, the top half: at 2 px per unit that is 0 to 180
        // px, so any tap below y = 180 px misses it.
        return "{x: " + x + ", y: 0, width: " + width + ", height: 90, priority: " + priority
                + (condition != null ? ", condition: " + condition : "") + ", action: " + action + "}";
    }

    /** Loads a custom layout ad with the layout and the full-screen config, shows it at 640 x 360 and plays until it starts. */
    private FiveAdCustomLayout show(String layout, String fullScreen) throws Exception {
        JSONObject ad = AdTestSupport.videoAd(server, 7);
        // Passing null for fullScreen makes org.json drop the key rather than store a null.
        ad.getJSONArray("creatives").getJSONObject(0).put("customLayout", new JSONObject(layout))
                .put("fullScreen", fullScreen != null ? new JSONObject(fullScreen) : null);
        AdSessionManager manager = AdTestSupport.startAndAwaitMovie(server, activity, new JSONArray().put(ad), 3000,
                FiveAdFormat.CUSTOM_LAYOUT.code);
        // The poster must be cached before loading, since the IMAGE and ANIMATED_IMAGE elements
        // preload it.
        AdTestSupport.awaitCached(manager, 1, AdTestSupport.preloadedResource(ad.getJSONObject("posterFile").getString("url")));
        FiveAdCustomLayout view = new FiveAdCustomLayout(activity, AdTestSupport.SLOT);
        activity.setContentView(view, new ViewGroup.LayoutParams(640, 360));
        view.setListener(listener);
        view.loadAd(false);
        recorder.awaitEvent("Load");
        // The TextureView's listener is called directly with a new SurfaceTexture, giving the
        // movie a surface so playback can reach Start.
        find(view, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        recorder.tickUntil("Start");
        return view;
    }

    private static void tick() {
        // Every tick moves the main looper clock on by 200 ms, running whatever was posted in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    }

    /** A finger down and up at (x, y) px on the view. */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, and idling afterward runs any
        // work the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The layout's children by their class names, in drawing order. */
    private static List<String> children(ViewGroup layout) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            names.add(layout.getChildAt(i).getClass().getSimpleName());
        }
        return names;
    }

    private static <T extends View> T child(ViewGroup layout, Class<T> type) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Matches on the exact class, so subclasses are skipped; a plain FrameLayout lookup
            // does not return a FrameLayout subclass.
            if (layout.getChildAt(i).getClass() == type) {
                return type.cast(layout.getChildAt(i));
            }
        }
        // The error lists the layout's children, which shows what was present when an element was
        // missing.
        throw new AssertionError(type.getSimpleName() + " not in " + children(layout));
    }

    @Test
    public void tapsOnTwoHitAreasPauseResumeAndOpenTheUrl() throws Exception {
        String url = "https://example.com/landing";
        FiveAdCustomLayout layout = show("{width: 320, height: 180, elements: [" + MOVIE + "], hitAreas: ["
                + area(0, 160, 0, null, "{type: PAUSE_RESUME}") + ", "
                + area(160, 160, 0, null, "{type: OPEN_URL, url: '" + url + "'}") + "]}", null);
        // The movie view is the MOVIE element: the whole layout, its content scaled so the crop fills it.
        MovieAdView movie = child(layout, MovieAdView.class);
        assertEquals(640, movie.getWidth());
        ViewGroup.MarginLayoutParams content = (ViewGroup.MarginLayoutParams) find(movie, TextureView.class).getLayoutParams();
        // Worked crop: the 160 x 90 crop must fill 320 x 180 units, doubling the content to 640 x
        // 360 units, which is 1280 x 720 px; the offset 80, 45 units becomes -320, -180 px.
        assertEquals("1280x720 at -320,-180", content.width + "x" + content.height + " at " + content.leftMargin + "," + content.topMargin);

        // (100, 100) px is (50, 50) units, inside the PAUSE_RESUME area at x 0 to 160; the second
        // identical tap resumes.
        tap(layout, 100, 100);
        assertEquals(true, movie.isPaused());
        recorder.tickUntil("Pause");
        tap(layout, 100, 100);
        recorder.tickUntil("Resume");
        awaitRequests(server, "af=7&ad=7-1&t=PAUSE", "af=7&ad=7-1&t=RESUME");
        // A pause tap while the movie idles (not viewable: hidden) holds it; it does not start, nor once shown again.
        layout.setVisibility(View.INVISIBLE);
        tick();
        tap(layout, 100, 100);
        assertEquals(false, movie.isPlaying());
        layout.setVisibility(View.VISIBLE);
        tick();
        tick();
        assertEquals(false, movie.isPlaying());

        // (400, 100) px is x 200 units, in the OPEN_URL area; the beacon carries the URL-encoded
        // target, and the intent opens it with ACTION_VIEW.
        tap(layout, 400, 100);
        awaitRequests(server, "t=OPEN_URL", "to=" + URLEncoder.encode(url, "UTF-8"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + url, opened.getAction() + " " + opened.getDataString());
    }

    @Test
    public void elementsAreBuiltScaledAndShownOnlyWhileTheirConditionsHold() throws Exception {
        String always = "enabled: ALWAYS, playing: ALWAYS";
        FiveAdCustomLayout layout = show("{width: 320, height: 180, elements: [" + MOVIE + ","
                + " {x: 10, y: 10, width: 100, height: 20, zOrder: 1, condition: {time: {type: START_END, start: 0, end: 400}, " + always + "},"
                + "  content: {type: TEXT, text: {text: 'a<br>b', gravity: START, width: 100, height: 20, color: -1, textSize: 10}}},"
                + " {x: 200, y: 10, width: 100, height: 50, zOrder: 2, condition: {enabled: ONLY_WHEN_DISABLED, playing: ALWAYS},"
                + "  content: {type: IMAGE, image: " + poster() + "}},"
                + " {x: 0, y: 100, width: 100, height: 50, zOrder: 3,"
                + "  content: {type: HTML, html: {html: '<a href=\"{{choice2-url}}\">2</a>', resources: [], width: 100, height: 50}}},"
                + " {x: 100, y: 100, width: 50, height: 50, zOrder: 4,"
                + "  content: {type: ANIMATED_IMAGE, animatedImage: {images: [" + poster() + ", " + poster() + "], interval: 100, loop: true}}},"
                + " {x: 0, y: 170, width: 320, height: 10, zOrder: 5, content: {type: PROGRESS_BAR, progressBar: {color: -1}}},"
                + " {x: 290, y: 10, width: 20, height: 20, zOrder: 6, condition: {enabled: ALWAYS, playing: ONLY_WHEN_PAUSED},"
                + "  content: {type: COUNT_CIRCLE, countCircle: {color: -1}}}],"
                + " hitAreas: [{x: 0, y: 0, width: 320, height: 180, action: {type: NONE}},"
                + area(0, 160, 2, null, "{type: TOGGLE_SOUND}") + ", " + area(0, 160, 2, null, "{type: CLOSE}") + ", "
                + area(0, 40, 5, "{enabled: ALWAYS, playing: ONLY_WHEN_PAUSED}", "{type: REPLAY}") + "]}", null);

        // One tick lets the conditions be applied before the child list is read.
        tick();
        // Playing, sound on, before 400 ms: in z order, without the image (sound off only) and the count circle (paused only).
        assertEquals("[MovieAdView, TextView, WebView, FrameLayout, ProgressBarView]", children(layout).toString());
        TextView text = child(layout, TextView.class);
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) text.getLayoutParams();
        // The text element's 100 x 20 units at 10, 10 become 200 x 40 px at 20, 20; its textSize
        // of 10 likewise becomes 20 px, and <br> becomes a newline.
        assertEquals("200x40 at 20,20", box.width + "x" + box.height + " at " + box.leftMargin + "," + box.topMargin);
        assertEquals("a\nb", text.getText().toString());
        assertEquals(20f, text.getTextSize(), 0f);
        // The animated image's FrameLayout holds one child at a time, the current frame.
        assertEquals(1, child(layout, FrameLayout.class).getChildCount());
        // The HTML element's macros reach the controller.
        WebView html = child(layout, WebView.class);
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://macro.ad-sdk.example/choice2");
        awaitRequests(server, "t=QUESTIONNAIRE", "ch=2");

        // Hit areas scale with the view, include their edges, and the higher priority wins (the earlier one on a tie).
        int position = child(layout, MovieAdView.class).getCurrentPosition();
        // Coordinates are px: the 0 to 160 by 0 to 90 unit areas span 0 to 320 by 0 to 180 px,
        // edges included. TOGGLE_SOUND and CLOSE tie at priority 2, and the earlier one wins.
        assertEquals(LayoutActionType.TOGGLE_SOUND, layout.findHitAction(position, layout.layout.hitAreas, 320, 180).action.type);
        // One px past the edge, only the full-layout NONE area at priority 0 is left.
        assertEquals(LayoutActionType.NONE, layout.findHitAction(position, layout.layout.hitAreas, 321, 180).action.type);
        assertEquals(LayoutActionType.TOGGLE_SOUND, layout.findHitAction(position, layout.layout.hitAreas, 10, 10).action.type);
        // y = 361 is beyond the 360 px layout, so no area matches and the result is null.
        assertEquals(null, layout.findHitAction(position, layout.layout.hitAreas, 10, 361));

        // Progress from the controller hides the text from 400 ms on; sound off shows the image.
        for (int i = 0; i < 10 && children(layout).contains("TextView"); i++) {
            tick();
        }
        assertEquals(false, children(layout).contains("TextView"));
        layout.setSoundEnabled(false);
        tick();
        assertTrue(children(layout).toString(), children(layout).contains("ImageView"));

        // Paused: the count circle shows and the area for the paused state wins.
        layout.controller.pausePlayback();
        tick();
        assertTrue(children(layout).toString(), children(layout).contains("CountCircleView"));
        position = child(layout, MovieAdView.class).getCurrentPosition();
        // Paused, the REPLAY area's condition holds and its priority 5 beats the priority 2 areas
        // at (10, 10) px.
        assertEquals(LayoutActionType.REPLAY, layout.findHitAction(position, layout.layout.hitAreas, 10, 10).action.type);

        // The looping image sequence goes on frame by frame until the closed ad leaves the screen.
        FrameLayout frames = child(layout, FrameLayout.class);
        View frame = frames.getChildAt(0);
        // One 100 ms interval advances the looping sequence, so the shown frame view is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertTrue(frame != frames.getChildAt(0));
        layout.close();
        recorder.awaitEvent("Close");
        assertEquals(null, layout.getParent());
        tick();
        frame = frames.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // After close, a further interval leaves the frame unchanged, so the sequence no longer
        // advances once the layout is off screen.
        assertEquals(frame, frames.getChildAt(0));
    }

    @Test
    public void eachActionReachesTheControllerAndAMissReachesTheListener() throws Exception {
        FiveAdCustomLayout layout = show("{width: 320, height: 180, elements: [" + MOVIE + "], hitAreas: ["
                + area(0, 80, 0, null, "{type: NONE}") + ", " + area(80, 80, 0, null, "{type: TOGGLE_SOUND}") + ", "
                + area(160, 80, 0, null, "{type: PLAY_IN_FULLSCREEN}") + ", " + area(240, 80, 0, null, "{type: CLOSE}") + "]}",
                "{primaryButton: {type: BUTTON_PLACEMENT_CONFIG, buttonPlacement: {buttons: []}},"
                + " secondaryButton: {type: EXIT_FULL_SCREEN}, playback: {keepPosition: true, sound: DISABLE},"
                + " close: {sound: ENABLE}, portrait: {defaultLayout: {clickRedirect: false}},"
                + " landscape: {defaultLayout: {clickRedirect: false}}}");
        // A one-element array lets the anonymous listener count misses from inside.
        final int[] misses = {0};
        layout.adListener = new AdEventListener() {
            @Override
            public void onMiss() {
                misses[0]++;
            }
        };
        int before = events.size();
        // (50, 50) px hits the NONE area, which is neither a miss nor a listener event; (50, 300)
        // px lies below every area and counts as the single miss.
        tap(layout, 50, 50);
        tap(layout, 50, 300);
        assertEquals(1, misses[0]);
        assertEquals(before, events.size());

        // (200, 50) px is x 100 units, the TOGGLE_SOUND area; it turns sound off in both the
        // controller and the movie view.
        tap(layout, 200, 50);
        assertEquals(false, layout.controller.soundEnabled.get());
        assertEquals(false, child(layout, MovieAdView.class).isSoundEnabled());

        // Full screen itself is RewardClickTest's; here the action need only reach it.
        tap(layout, 400, 50);
        awaitRequests(server, "af=7&ad=7-1&t=ENTER_FULL_SCREEN&m=FULL_SCREEN&snd=0");

        // CLOSE while full screen closes the full screen with its close setup, then the ad, once.
        tap(layout, 600, 50);
        recorder.tickUntil("Close");
        assertEquals(FiveAdState.CLOSED, layout.getState());
        assertEquals(null, layout.getParent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Closing full screen gives the activity back an unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The close beacon reports snd=1 because the full-screen close config sets sound to
        // ENABLE.
        awaitRequests(server, "af=7&ad=7-1&t=CLOSE&m=FULL_SCREEN&snd=1");
        assertEquals(1, Collections.frequency(events, "Close"));
        // No INVALID_STATE error beacon and exactly one Close event show the ad was closed only
        // once.
        assertEquals(0, count(server, "e=INVALID_STATE"));
    }
}
