/*
 * Runs the example end to end as one test. It starts the stub server, points the SDK at it, gives
 * every media player a two-second movie, and then builds the activity. It waits in real time for
 * the media downloads, then advances the main looper in 100 ms steps. At each step it hands a
 * surface to every new texture view in the activity and in the latest dialog. This goes on until
 * both ads are closed or 300 steps pass, and the test fails if they are not both closed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.ad.internal.base_url.BaseUrlImpl;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;

/**
 * Runs the example under Robolectric, its host: the ad server stand-in serves example/ads, and the
 * host plays the device (every movie plays for two seconds, each video view gets its surface).
 * Run it with: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(new File("example/ads"), 0).start();
        // This is set before the activity is built, because the activity's onCreate starts the SDK
        // and its first fetch.
        System.setProperty(BaseUrlImpl.PROPERTY, server.baseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source gets a 2000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The example's clock runs only while the host idles it; first let the downloads finish.
        long end = System.currentTimeMillis() + 10000;
        // The request log is read as one string: at least two "/media/" occurrences split it into
        // three or more pieces. The wait gives up after 10 seconds of wall time.
        while (System.currentTimeMillis() < end && server.requests().toString().split("/media/").length < 3) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        for (int i = 0; i < 300 && !activity.isDone(); i++) {
            // 300 steps of 100 ms give the example at most 30 seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            giveSurfaces(activity.getWindow().getDecorView());
            if (ShadowDialog.getLatestDialog() != null) {
                giveSurfaces(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
            Thread.sleep(10);
        }
        server.stop();
        Assert.assertTrue("both ads closed", activity.isDone());
    }

    /**
     * An identity set, so each texture view instance gets its surface only once across the
     * repeated scans.
     */
    private final Set<TextureView> withSurface = Collections.newSetFromMap(new IdentityHashMap<TextureView, Boolean>());

    private void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTextureListener() != null && withSurface.add(textureView)) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
