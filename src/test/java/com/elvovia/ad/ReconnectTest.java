/*
 * Checks how a connectivity broadcast acts on the error left by a failed ad refresh. Each test
 * starts the SDK against a server that answers /ads with 503 and waits for that refresh to end
 * with awaitRefreshDone. It then changes the server's answers and calls broadcast. The error in
 * lastError, and whether an ad reaches the cache, show whether the broadcast cleared the error and
 * refreshed. Only a network error with a network present leads to a clear and a refresh.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdId;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** After a refresh fails with a network error, a connectivity broadcast clears it and refreshes. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in the first test, so tearDown always stops the server that is current at the end.
     */
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.resetSdkAndStartServer();
        // With 503, the refresh that initializeSdk starts ends in NETWORK_SERVER_ERROR, which
        // every test relies on.
        server.setStatus("/ads", 503);
    }

    @After
    public void tearDown() throws Exception {
        AdTestSupport.stopServerAndResetSdk(server);
    }

    /**
     * Rescans the whole request log on each call, so it returns 0 until a matching line arrives.
     */
    private int count(String prefix) {
        int n = 0;
        for (String line : server.requests()) {
            if (line.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the failed refresh is over: a report queued behind it reaches the server. */
    private void awaitRefreshDone(AdSessionManager manager) throws Exception {
        // The baseline is read before the report is sent, so only this new report can make the
        // wait end.
        final int reports = count("POST /report");
        // The report's content does not matter here; only its arrival at the server is awaited.
        manager.adRequester.sendReport(null, AdTestSupport.SLOT, ErrorCode.EMPTY, null, null, null, null, null, 0);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("POST /report") > reports;
            }
        });
    }

    /** Sets whether a network is present and sends the connectivity broadcast to the app. */
    private void broadcast(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast, so the receiver's work is done before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedRefreshIsRetriedAfterConnectivityBroadcast() throws Exception {
        final AdSessionManager manager = AdTestSupport.initializeSdk(context);
        awaitRefreshDone(manager);
        assertEquals(ErrorCode.NETWORK_SERVER_ERROR, manager.lastError.get());

        // A new server that serves one video ad replaces the one that answered 503.
        server.stop();
        server = AdTestSupport.startServer();
        AdTestSupport.serveAds(server, new JSONArray().put(AdTestSupport.videoAd(server, 7)), FiveAdFormat.IN_FEED.code);
        broadcast(true);
        // The error is cleared while the broadcast is handled, before the new refresh completes.
        assertNull(manager.lastError.get());
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The served ad shows up in the cache only once the refresh started by the
                // broadcast succeeds.
                return manager.adCache.getCachedAdIds().contains(new AdId(7, 1));
            }
        });
        assertNull(manager.lastError.get());
    }

    @Test
    public void broadcastLeavesOtherErrorsAndNoNetworkAlone() throws Exception {
        final AdSessionManager manager = AdTestSupport.initializeSdk(context);
        awaitRefreshDone(manager);
        // Any refresh now would end in BAD_APP_ID.
        server.setStatus("/ads", 403);
        // Without a network, the network error is kept and nothing is refreshed.
        broadcast(false);
        assertEquals(ErrorCode.NETWORK_SERVER_ERROR, manager.lastError.get());

        // With a network, the refresh runs against the 403 answer and records BAD_APP_ID in place
        // of the cleared error.
        broadcast(true);
        AdTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.lastError.get() == ErrorCode.BAD_APP_ID;
            }
        });
        // Lets that refresh finish fully before the status changes again.
        awaitRefreshDone(manager);
        // BAD_APP_ID is no network error: nothing is cleared nor refreshed (which would now give 503).
        server.setStatus("/ads", 503);
        broadcast(true);
        // Checked at once, because broadcast has already run the receiver on the main looper.
        assertEquals(ErrorCode.BAD_APP_ID, manager.lastError.get());
    }
}
