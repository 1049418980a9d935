/*
 * Shows the SDK from the app's side: onCreate starts the SDK, puts an in-feed view into the
 * layout, creates a video reward and, one second later, loads both. A single listener class, given
 * one name per ad, prints every callback. When the reward loads, it is shown at once. When the
 * in-feed ad reaches its view-through, the app closes it. Every close raises a counter that isDone
 * checks.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.elvovia.ad.AdSdk;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdVideoReward;
import com.elvovia.ad.FiveAdView;

/**
 * The SDK as an app uses it, through its public classes only: start it, then load an in-feed ad
 * and a video reward, show them, close each after its view-through, and print every callback.
 */
public class ExampleActivity extends Activity {
    private FiveAdView inFeed;
    private FiveAdVideoReward reward;
    /**
     * Counts onFiveAdClose calls from both listeners together; in the normal flow each ad closes
     * once, so the count reaches two.
     */
    private int closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is started before the ad objects are created; a later initialize call would
        // return this same SDK.
        AdSdk.initialize(this, new FiveAdConfig("example-app"));
        LinearLayout layout = new LinearLayout(this);
        inFeed = new FiveAdView(this, "in-feed", FiveAdFormat.IN_FEED);
        inFeed.setListener(new PrintingListener("in-feed"));
        // The in-feed view is sized 640 by 360 pixels, the same size the test run gives to each
        // video surface.
        layout.addView(inFeed, new LinearLayout.LayoutParams(640, 360));
        setContentView(layout);
        reward = new FiveAdVideoReward(this, "reward");
        reward.setListener(new PrintingListener("reward"));
        // The first start fetches the ads in the background; the example loads a second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inFeed.loadAd(false);
                reward.loadAd(false);
            }
        }, 1000);
    }

    /** True once both ads were closed. */
    public boolean isDone() {
        // This is an exact comparison, so a third close would make it false again.
        return closed == 2;
    }

    /**
     * A non-static inner class, so its callbacks can reach the activity's inFeed, reward and
     * closed fields; the name only labels the printed lines.
     */
    private final class PrintingListener implements FiveAdListener {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        private void print(String callback) {
            System.out.println("[example] " + name + ": " + callback);
        }

        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
            print("onFiveAdLoad");
            // Compared by identity: only the reward is shown from here, because the in-feed ad is
            // already in the layout.
            if (ad == reward) {
                reward.show();
            }
        }

        @Override
        public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) {
            print("onFiveAdError " + errorCode);
        }

        @Override
        public void onFiveAdClick(FiveAdInterface ad) {
            print("onFiveAdClick");
        }

        @Override
        public void onFiveAdClose(FiveAdInterface ad) {
            print("onFiveAdClose");
            closed++;
        }

        @Override
        public void onFiveAdStart(FiveAdInterface ad) {
            print("onFiveAdStart");
        }

        @Override
        public void onFiveAdPause(FiveAdInterface ad) {
            print("onFiveAdPause");
        }

        @Override
        public void onFiveAdResume(FiveAdInterface ad) {
            print("onFiveAdResume");
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface ad) {
            print("onFiveAdViewThrough");
            // The reward's full screen closes itself after its view-through; the in-feed ad is
            // closed by the app.
            if (ad == inFeed) {
                inFeed.close();
            }
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface ad) {
            print("onFiveAdReplay");
        }

        @Override
        public void onFiveAdStall(FiveAdInterface ad) {
            print("onFiveAdStall");
        }

        @Override
        public void onFiveAdRecover(FiveAdInterface ad) {
            print("onFiveAdRecover");
        }

        @Override
        public void onFiveAdImpressionImage(FiveAdInterface ad) {
            print("onFiveAdImpressionImage");
        }
    }
}
