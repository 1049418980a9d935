/*
 * Exercises AndroidMoviePlayer reading a movie from a CachedFile that the test fills step by step.
 * download() appends bytes and marks the file complete at the end, while a shadowed MediaExtractor
 * reads every sample through the player's MediaDataSource, so a byte not yet written holds up the
 * reader. Time moves only in playUntil, which advances the main looper and the paused
 * choreographer in 20 ms frames and, between frames, drains the player's decoder, renderer and
 * audio workers and waits for its reader threads to block. Listener calls reach a recording Proxy
 * that stores each method name with the position or error code, and the tests compare that list.
 * One test runs the whole SDK through FiveAdView; the others build a player on a bare asset cache
 * entry.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.MovieInfo;
import com.elvovia.ad.internal.exception.AdException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import adserver.AdServerStub;

/**
 * A PARTIAL_CACHE_PLAYER movie plays through AndroidMoviePlayer while it is still downloading
 * into the SDK's file store: it stalls where the download runs short and recovers once
 * bufferSeconds more are there. Then the player's seek, release and error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartialCachePlayerTest.StreamingExtractor.class)
public class PartialCachePlayerTest {
    // The movie: a header, then FRAMES video and audio samples of SAMPLE bytes, interleaved.
    static final int HEADER = 64;
    static final int SAMPLE = 64;
    static final int FRAMES = 50;
    /**
     * 40 ms per frame, so 50 frames run 2000 ms and frame pair n starts at n*40 ms.
     */
    static final long FRAME_US = 40000;

    /**
     * 64 + 2*50*64 = 6464 bytes, filled in setUp.
     */
    private final byte[] movie = new byte[HEADER + 2 * FRAMES * SAMPLE];
    /**
     * Synchronized because the proxy adds on the main thread while the test thread reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private AdSessionManager manager;
    private CachedFile file;
    private AndroidMoviePlayer player;
    /**
     * Bytes of movie already in file; the next download() writes from here.
     */
    private int delivered;
    private AdServerStub server;

    /**
     * The device's extractor for the test movie: like a real one, it reads each sample through
     * the MediaDataSource it was given (Robolectric's own never reads it).
     */
    @Implements(MediaExtractor.class)
    public static class StreamingExtractor {
        private MediaDataSource source;
        private int track;
        /**
         * One sample index for the selected track; advance and seekTo move it.
         */
        private int index;

        @Implementation
        protected void setDataSource(MediaDataSource dataSource) throws IOException {
            source = dataSource;
            // Reading the header through the source makes setDataSource wait for, or fail without,
            // the first 64 bytes.
            if (!read(0, new byte[HEADER])) {
                throw new IOException("no header");
            }
        }

        @Implementation
        protected int getTrackCount() {
            // Track 0 is video and track 1 audio.
            return 2;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int i) {
            MediaFormat f = i == 0 ? MediaFormat.createVideoFormat("video/avc", 16, 16)
                    : MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
            // Both tracks report 50 * 40000 us = 2 s.
            f.setLong(MediaFormat.KEY_DURATION, FRAMES * FRAME_US);
            return f;
        }

        @Implementation
        protected void selectTrack(int i) {
            track = i;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
            byte[] data = new byte[SAMPLE];
            // Samples interleave by frame: video i at HEADER + 2i*SAMPLE with audio right after,
            // so frame 3's audio is at 64 + 7*64 = 512. An index past the end or a failed read
            // ends the track with -1.
            if (index >= FRAMES || !read(HEADER + (2 * index + track) * SAMPLE, data)) {
                return -1;
            }
            buffer.position(offset);
            buffer.put(data);
            return SAMPLE;
        }

        @Implementation
        protected long getSampleTime() {
            return index * FRAME_US;
        }

        @Implementation
        protected boolean advance() {
            // Returns false once index reaches FRAMES, after which readSampleData gives -1.
            return ++index < FRAMES;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Rounds down to the frame at or before the time: 1200 ms, 1200000 us, gives frame 30.
            index = (int) (timeUs / FRAME_US);
        }

        // A failed read (the download failed) ends the track, as on a device.
        private boolean read(long position, byte[] data) {
            int done = 0;
            try {
                while (done < data.length) {
                    // readAt may return fewer bytes than asked, so the loop goes on until the
                    // array is full or a read fails.
                    int n = source.readAt(position + done, data, done, data.length - done);
                    if (n < 0) {
                        return false;
                    }
                    done += n;
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSdk();
        // Animator frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // 20 ms frames match the step playUntil takes with idleFor.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
        for (int i = 0; i < movie.length; i++) {
            // A simple byte pattern, so the file has known, varied contents.
            movie[i] = (byte) (i * 7);
        }
        // A manager built directly rather than through initializeSdk, so no server or download
        // runs; its file store and asset cache are used on their own.
        manager = new AdSessionManager(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1"));
        manager.fileStorage.createCacheDir();
        AdResource resource = new AdResource();
        resource.url = "http://127.0.0.1/media/movie.mp4";
        // The URL only keys the cache entry; nothing is fetched from it.
        manager.assetCache.putEntry(resource);
        file = manager.assetCache.getEntry(resource);
        newPlayer();
    }

    private void newPlayer() {
        MovieInfo info = new MovieInfo();
        // One second of movie must be downloaded past the stall before playback recovers, as the
        // first test checks.
        info.bufferSeconds = 1;
        player = new AndroidMoviePlayer(info, manager.downloadErrorHandler, manager.fileStorage);
        // Records each report with the position at that moment, on the main thread.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
            MoviePlayer.OnPreparedListener.class, MoviePlayer.OnCompletionListener.class,
            MoviePlayer.OnSeekCompleteListener.class, MoviePlayer.OnErrorListener.class,
            MoviePlayer.OnMovieStallListener.class}, (proxy, method, args) -> {
                // Error callbacks carry the AdException second, so they record its code; the
                // others record the player's position.
                events.add(method.getName() + " " + (args.length > 1 ? ((AdException) args[1]).errorCode
                        : ((MoviePlayer) args[0]).getCurrentPosition()));
                // A proxy must not return null where a primitive boolean is expected, so boolean
                // callbacks get true.
                return method.getReturnType() == boolean.class ? true : null;
            });
        player.setOnPreparedListener((MoviePlayer.OnPreparedListener) recorder);
        player.setOnCompletionListener((MoviePlayer.OnCompletionListener) recorder);
        player.setOnSeekCompleteListener((MoviePlayer.OnSeekCompleteListener) recorder);
        player.setOnErrorListener((MoviePlayer.OnErrorListener) recorder);
        player.setOnMovieStallListener((MoviePlayer.OnMovieStallListener) recorder);
        // Sound on, so the audio path runs too.
        player.setSoundEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // A second release would wait for threads that are gone.
        if (player.videoDecoder.thread.isAlive()) {
            player.release();
        }
        if (server != null) {
            server.stop();
        }
        AdTestSupport.resetSdk();
    }

    /** Appends the movie's bytes up to frame pair {@code frames} as the download does. */
    private void download(int frames) throws IOException {
        // frames counts frame pairs: download(25) ends at 64 + 2*25*64 = 3264 bytes, the first
        // 1000 ms; the end is capped at the whole movie.
        int end = Math.min(HEADER + 2 * frames * SAMPLE, movie.length);
        try (FileOutputStream out = manager.fileStorage.openAppendStream(file).value) {
            // Only bytes past delivered are written, so each call must go further than the last.
            out.write(movie, delivered, end - delivered);
        }
        // Tells the cache entry how many bytes were added, so reads waiting on them can go on.
        file.onDataWritten(movie, end - delivered);
        delivered = end;
        // Only the whole movie marks the file successful and downloaded.
        if (end == movie.length) {
            manager.fileStorage.markSuccess(file);
            file.markDownloaded();
        }
    }

    /** True while the player's reader waits for a byte that is not downloaded yet. */
    private boolean waitingForDownload() {
        // pendingCallbacks is read under file.lock.
        synchronized (file.lock) {
            return !file.pendingCallbacks.isEmpty();
        }
    }

    private void prepare() throws Exception {
        player.prepare(file, new Surface(new SurfaceTexture(0)));
        // Preparing reads the header, so the file must hold at least HEADER bytes first.
        AdTestSupport.await(() -> events.contains("onPrepared 0"));
    }

    /**
     * Moves the clock on in animator frames until {@code done} holds. Before the next frame the
     * player's threads have run what the last one gave them, and its reader has read what is
     * downloaded.
     */
    private void playUntil(Callable<Boolean> done) throws Exception {
        // A 10 s wall-clock limit; the assertion message lists the events so far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out at " + events, System.currentTimeMillis() < end);
            // One 20 ms step runs the main looper and the next choreographer frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drain(player.videoRenderer);
            drain(player.audioPlayer);
            drain(player.videoDecoder);
            // Each reader is waited on until it blocks or ends, so it has read every downloaded
            // byte before the next frame.
            for (Thread t : readers()) {
                while (t.isAlive() && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(1);
                }
            }
            // Runs what the workers posted back to the main thread, such as listener calls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the worker has run what was posted to it before. */
    private static <T> void drain(HandlerExecutor<T> worker) throws InterruptedException {
        // A stopped worker would never count the latch down.
        if (!worker.thread.isAlive()) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // Queued after all earlier tasks, so the latch falls only when the worker reaches it.
        worker.post(value -> latch.countDown());
        // Bounded, so a stuck worker does not hang the test.
        latch.await(5, TimeUnit.SECONDS);
    }

    private Callable<Boolean> has(String event) {
        return () -> events.contains(event);
    }

    @Test
    public void fiveAdViewPlaysThePartlyDownloadedMovieStallsAndRecovers() throws Exception {
        server = AdTestSupport.startServer();
        JSONObject ad = AdTestSupport.videoAd(server, 7).put("cachePolicy", "PARTIAL_CACHE_PLAYER")
                .put("movieFile", new JSONObject().put("bufferSeconds", 1));
        // requiredBytes is the size of 25 frame pairs, 3264 bytes, and the movie is not preloaded.
        ad.getJSONObject("creativeFile").put("preload", false).put("requiredBytes", HEADER + 2 * 25 * SAMPLE);
        AdTestSupport.serveAds(server, new JSONArray().put(ad), FiveAdFormat.W320_H180.code);
        // The movie's download does not go on by itself: the test delivers its bytes.
        server.setStatus("/media/movie7.mp4", 500);
        Activity activity = AdTestSupport.newActivity();
        manager = AdTestSupport.initializeSdk(activity);
        final AdResource movieResource = new AdResource();
        movieResource.url = server.baseUrl() + "/media/movie7.mp4";
        // Waits until the movie's cache entry exists and the ad is cached, before any bytes are
        // delivered.
        playUntil(() -> manager.assetCache.getEntry(movieResource) != null
                && !manager.adCache.getCachedAdIds().isEmpty());
        file = manager.assetCache.getEntry(movieResource);
        // Delivers the first second.
        download(25);
        final AtomicInteger audioBytes = new AtomicInteger();
        // Counts the bytes written to AudioTrack, to show the audio track played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));

        FiveAdView view = new FiveAdView(activity, AdTestSupport.SLOT, FiveAdFormat.W320_H180);
        activity.setContentView(view);
        view.setListener((FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FiveAdListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        view.loadAd(false);
        playUntil(has("onFiveAdLoad"));
        // Plays the window compositor: hands the movie's TextureView its surface.
        TextureView texture = find(view, TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        final MovieAdView movieView = find(view, MovieAdView.class);
        // The player exists only once the surface is there.
        playUntil(() -> movieView.getMoviePlayer() != null);
        player = (AndroidMoviePlayer) movieView.getMoviePlayer();
        // The reader is already blocked on a byte past the downloaded second.
        AdTestSupport.await(() -> waitingForDownload());
        // The downloaded second plays, then the picture stops at its last frame (960 ms).
        playUntil(has("onFiveAdStall"));
        assertFalse(player.isPlaying());

        // Recovery needs bufferSeconds (1 s) past the stall: 1360 ms is not enough.
        download(35);
        // The last downloaded frame now starts at 1360 ms, only 400 ms past the 960 ms stall.
        AdTestSupport.await(() -> waitingForDownload());
        final int[] frames = {10};
        // Ten more frames, 200 ms, pass with no recovery.
        playUntil(() -> frames[0]-- == 0);
        assertFalse(events.contains("onFiveAdRecover"));
        // The whole movie reaches 1960 ms and the file is complete, so play recovers and runs to
        // the end.
        download(FRAMES);
        playUntil(has("onFiveAdViewThrough"));
        assertEquals(Arrays.asList("onFiveAdLoad", "onFiveAdStart", "onFiveAdStall", "onFiveAdRecover", "onFiveAdViewThrough"),
                events.subList(0, 5));
        assertTrue(audioBytes.get() > 0);
        // The STALLED beacon carries pt=960, frame 24 at 24*40 ms, the last frame of the
        // downloaded second.
        AdTestSupport.await(() -> server.requests().toString().contains("t=STALLED&m=NORMAL&snd=1&pt=960")
                && server.requests().toString().contains("t=RECOVERED"));
    }

    @Test
    public void seeksWhilePlayingAndPausedThenReleases() throws Exception {
        download(FRAMES);
        prepare();
        player.start();
        // 400 ms is frame 10.
        playUntil(() -> player.getCurrentPosition() >= 400);
        final AtomicInteger done = new AtomicInteger();
        Runnable completion = done::incrementAndGet;
        // Seeking while playing, even after a pause and start, shows the target frame and plays on from there.
        player.pause();
        player.start();
        playUntil(player::isPlaying);
        // The completion Runnable counts finished seeks apart from the onSeekComplete listener.
        player.seekTo(1200, completion);
        playUntil(has("onSeekComplete 1200"));
        assertTrue(player.isPlaying());
        playUntil(() -> player.getCurrentPosition() >= 1400);
        // Seeking while paused stays paused; a seek to the frame on screen completes at once.
        player.pause();
        player.seekTo(400, completion);
        playUntil(has("onSeekComplete 400"));
        player.seekTo(400, completion);
        // All three seeks ran the Runnable; the last, to the frame already shown, completes
        // without moving.
        playUntil(() -> done.get() == 3);
        assertFalse(player.isPlaying());
        assertEquals(400, player.getCurrentPosition());

        long start = System.currentTimeMillis();
        // release must return well under 4 s and stop all three workers.
        player.release();
        assertTrue(System.currentTimeMillis() - start < 4000);
        for (HandlerExecutor<?> worker : new HandlerExecutor<?>[] {player.videoDecoder, player.videoRenderer, player.audioPlayer}) {
            worker.thread.join(5000);
            assertFalse(worker.thread.isAlive());
        }
        // No onCompletion: the player was released before the movie's end.
        assertEquals("[onPrepared 0, onSeekComplete 1200, onSeekComplete 400, onSeekComplete 400]", events.toString());
    }

    @Test
    public void releaseEndsTheWaitForDownloadAndAFailedDownloadIsAnError() throws Exception {
        // Only 10 frame pairs are there, so the reader soon waits for the 11th.
        download(10);
        prepare();
        AdTestSupport.await(() -> waitingForDownload());
        long start = System.currentTimeMillis();
        // release must end that wait rather than block on it.
        player.release();
        assertTrue(System.currentTimeMillis() - start < 4000);
        AdTestSupport.await(() -> readers().isEmpty());
        // Nothing after onPrepared: release reports no error.
        assertEquals("[onPrepared 0]", events.toString());

        // A download that fails while the player waits for it ends playback with an error.
        events.clear();
        // A new player on the same file, still incomplete.
        newPlayer();
        prepare();
        // A download failure on the file the player reads makes the waiting read fail; the
        // extractor then ends the track and the player reports the data extractor error.
        manager.downloadErrorHandler.onError(file, ErrorCode.NETWORK_CLIENT_ERROR);
        AdTestSupport.await(has("onError " + ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_DATA_EXTRACTOR_ERROR));
        AdTestSupport.await(() -> readers().isEmpty());
    }

    /** The player's reader threads (MediaCodecRunner's loaders). */
    private static List<Thread> readers() {
        List<Thread> readers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matched by the name the SDK gives these threads.
            if (t.getName().equals("com.elvovia.ad.MediaCodecRunner")) {
                readers.add(t);
            }
        }
        return readers;
    }
}
