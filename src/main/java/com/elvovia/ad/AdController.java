/*
 * Runs one ad slot from loading to closing. It loads an ad through the ad store, attaches a movie
 * view and overlay buttons to a container, and turns player callbacks (start, progress, pause,
 * stall, view-through, click, close, errors) into beacons, event-beacon URL requests, optional
 * Moat tracker events and listener notifications. The load state moves NOT_LOADED to LOADING to
 * LOADED to CLOSED under `lock`, and every error report forces ERROR. load must succeed first,
 * because its success callback fills loadedAd, beaconTimeline and the event-beacon list that later
 * callbacks read. Callbacks can arrive on any thread, so view and Moat work is posted to
 * mainHandler and the shared references are atomics.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.MoatTrackerBridge.MoatAction;
import com.elvovia.ad.MoatTrackerBridge.MoatAdEventWrapper;
import com.elvovia.ad.MoatTrackerBridge.MoatCustomTracker;
import com.elvovia.ad.MoatTrackerBridge.MoatEventTypeWrapper;
import com.elvovia.ad.MoatTrackerBridge.MoatFactoryWrapper;
import com.elvovia.ad.MoatTrackerBridge.MoatVideoTrackerPlugin;
import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CachePolicy;
import com.elvovia.ad.internal.ad.PlaybackPolicy;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.ViewThroughPolicy;
import com.elvovia.ad.internal.ad.beacon.BeaconEvent;
import com.elvovia.ad.internal.ad.beacon.BeaconGroup;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.creative.layout.ButtonConfig;
import com.elvovia.ad.internal.ad.creative.layout.ButtonPosition;
import com.elvovia.ad.internal.ad.creative.layout.DisplayTiming;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.beacon.BeaconRequest;
import com.elvovia.ad.internal.beacon.BeaconTimeline;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.logger.AdLogger;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.CompletionRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ImpressionRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.LoadRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ViewableRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class AdController implements ResourceListener, AdEventListener2 {
    /**
     * Used as the prefix of assertion messages sent in error reports.
     */
    static final String TAG = "com.elvovia.ad.ba";

    /**
     * Used for the beacon parameters, creative and button-config lookup, ad-flag lookup on click,
     * and the {{SLOT_ID}} macro in Moat metadata.
     */
    final String slotId;
    protected final AdLogger logger;
    private final Context context;
    private final Handler mainHandler;
    private final AdRequester eventReporter;
    private final ResourceScheduler resourceRequester;
    /**
     * Shared with the owner. While it is set, startLoad refuses to load, reportError sends this
     * code instead of the one it was given, and onReady reports it when it changes.
     */
    private final AtomicReference<ErrorCode> pendingError;
    private final FrameLayout adContainer;
    /**
     * When true, a click hands the redirect intent to AdSdk.openRedirect and skips the
     * per-redirect-type handling.
     */
    private final boolean directRedirect;
    private final AdApiClient urlBuilder;
    /**
     * Supplies ads (requestAd or checkAndShowAd) and decides ad retention through keepAdForever
     * and removeAd. It also holds the delivery config that setSoundEnabledWithLayout writes.
     */
    private final AdCache adStateStore;

    private final AtomicReference<MovieAdView> adView = new AtomicReference<MovieAdView>(null);
    private final AtomicReference<AdEventDispatcher> listener = new AtomicReference<AdEventDispatcher>(null);
    /**
     * Starts true, but startLoad overwrites it with the SDK-wide setting. Its value goes into
     * every beacon and error report.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Null until load's success callback sets it. Most callbacks report ASSERTION_ERROR and stop
     * when it is null.
     */
    final AtomicReference<AdHolder2> loadedAd = new AtomicReference<AdHolder2>(null);
    /**
     * Kept from attachAdView so that replay can rebuild the overlay buttons with the same
     * geometry.
     */
    final AtomicReference<AdViewLayout> layout = new AtomicReference<AdViewLayout>(null);
    /**
     * Built once in the constructor and passed with every beacon, error report and ad request.
     */
    private final AdRequestId beaconParams;

    /**
     * Guards `state`, the removal of overlay views, and the delivery-config update in
     * setSoundEnabledWithLayout.
     */
    private final Object lock = new Object();

    /**
     * Filled from the ad's eventBeacons on a successful load. sendEventBeacons scans it for specs
     * matching an event.
     */
    private final List<BeaconSpec> beacons = new ArrayList<BeaconSpec>();

    // Events whose beacon URLs may be sent more than once.
    private final Set<BeaconEvent> immediateBeaconTypes = new HashSet<BeaconEvent>(Arrays.asList(
            BeaconEvent.CLICK_BEACON,
            BeaconEvent.REWIND,
            BeaconEvent.PAUSE,
            BeaconEvent.RESUME));

    /**
     * Per event, the URLs already requested. Events outside immediateBeaconTypes send each URL at
     * most once for the life of the controller.
     */
    private final EnumMap<BeaconEvent, Set<String>> sentBeaconIds = new EnumMap<BeaconEvent, Set<String>>(BeaconEvent.class);

    /**
     * Latches the VIEW_THROUGH beacon and the VT_100 event beacons to the first view-through.
     * replay never resets it, so later view-throughs send neither.
     */
    private boolean viewThroughSent = false;
    /**
     * Created in load's success callback. onMovieTimeUpdate, onProgress and onViewThrough feed it;
     * onPause and onStall pause it.
     */
    private BeaconTimeline beaconTimeline = null;

    /**
     * Running maximum of onProgress's second argument; it is sent with each beacon and with the
     * click redirect URL.
     */
    private double peakVolume = 0;

    /**
     * Only startLoad, load's success callback, handleClose and reportError change it, always while
     * holding `lock`.
     */
    private FiveAdState state = FiveAdState.NOT_LOADED;

    // Moat tracking
    private MoatCustomTracker moatSession = null;
    /**
     * Each quartile flag lets its Moat event go out once. No code resets the flags, so replays do
     * not resend quartiles.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Each overlay field is null while its view is absent. addFloatingViews only creates a view
     * whose field is null, and onViewThrough removes the views and nulls the fields so a replay
     * can add them again.
     */
    @Nullable private View topLeftView = null;
    @Nullable private View topRightView = null;
    @Nullable private FrameLayout bottomRightView = null;
    /**
     * When set, replay releases it and clears it, the no-replay branch of onViewThrough shows it,
     * and setSoundEnabled prefers its layout as the sound button host.
     */
    @Nullable AdView player = null;

    /**
     * Pending error seen by the previous onReady. Comparing against it sends each change of the
     * pending error once instead of on every onReady.
     */
    @Nullable private ErrorCode lastError = null;



    //
    // Document: Init
    //
    AdController(
            @NonNull Context context,
            @NonNull AdLogger logger,
            @NonNull String slotId,
            @NonNull FiveAdFormat format,
            @NonNull FrameLayout parentLayout,
            @NonNull AdCache adStateStore,
            @NonNull AdApiClient urlBuilder,
            @NonNull AdRequester adRequestReporter,
            @NonNull ResourceScheduler resourceRequester,
            @NonNull AtomicReference<ErrorCode> pendingError,
            boolean directRedirect){

        this.context = context;
        this.logger = logger;
        this.slotId = slotId;
        this.adContainer = parentLayout;
        this.adStateStore = adStateStore;
        this.urlBuilder = urlBuilder;
        this.eventReporter = adRequestReporter;
        this.resourceRequester = resourceRequester;
        this.pendingError = pendingError;
        this.directRedirect = directRedirect;
        // Reads the app id from the SDK config at construction, so later config changes do not
        // reach these beacon parameters.
        this.beaconParams = AdRequestId.create(AdSdk.getInstance().config.appId, slotId, format);
        // Bound to the main looper, so tasks posted here touch views and the Moat session on the
        // UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    //
    // Document: Attach Ad View
    //
    final void attachAdView(@NonNull MovieAdView m, @NonNull AdViewLayout l) {
        // The holder comes from load's success callback. Calling this earlier does nothing at all;
        // not even the layout is stored.
        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            // Call attachAdView only when ad is loaded
            return;
        }

        // Stored before the view is added so that replay and addFloatingViews can later reuse the
        // same layout.
        layout.set(l);
        adView.set(m);
        // Applies the current sound state before the view goes on screen.
        m.setSoundEnabled(soundEnabled.get());
        adContainer.addView(m, l.createLayoutParams());

        m.onShown();
        // A Moat session starts here only if Moat is STARTED, no session exists yet, and the ad's
        // Moat config asks for OnLoad. With Impression, onVideoStart starts it instead.
        boolean startMoatOnLoad = MoatTrackerBridge.getState() == MoatStateConstants.STARTED &&
                moatSession == null &&
                holder.ad.moatSettings != null &&
                holder.ad.moatSettings.config != null &&
                holder.ad.moatSettings.config.trackingStart == Ad.TrackingStart.OnLoad;
        // With null, showTextureView gets no Moat start task.
        m.showTextureView(startMoatOnLoad ? createMoatStartTask() : null);

        // Added after the movie view, so in the FrameLayout the buttons are drawn above it.
        addFloatingViews(holder, l);
    }

    //
    // Document: AdUser Action: close
    //
    final void handleClose(int position) {
        // Only a LOADED or ERROR ad can close. Any other state is reported as INVALID_STATE, which
        // itself sets ERROR.
        synchronized (lock) {
            if (state == FiveAdState.LOADED || state == FiveAdState.ERROR) {
                state = FiveAdState.CLOSED;
            } else {
                reportError(ErrorCode.INVALID_STATE, position, null);
                return;
            }
        }

        // Make sure the ad is loaded.
        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClose()");
            return;
        }

        // Asks the resource scheduler to load under ImpressionRequirement, with this controller as
        // listener.
        resourceRequester.loadAd(holder.ad, this, new ImpressionRequirement());
        // The CLOSE beacon, the CLOSE event beacons and the Moat stop event go out while the
        // holder is still in loadedAd.
        sendTimedBeacon(BeaconType.CLOSE, position);
        sendEventBeacons(BeaconEvent.CLOSE);
        sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_STOPPED, position);

        // Stops and detaches the movie view and clears the container before the listener hears
        // about the close.
        releaseAdView();

        // Notify the listener about the close.
        AdEventDispatcher dispatcher = listener.get();
        if (dispatcher != null) {
            dispatcher.notifyClose();
        }

        if (isMoatActive()) {
            MoatTrackerBridge.runSafely("stop tracking", new MoatAction() {
                @Override
                public final void run() throws WrappedException {
                    moatSession.stopTracking();
                }
            });
        }

        // Deactivates the holder but leaves it in loadedAd, so later getters still return this ad.
        holder.deactivate();
    }

    @Override
    public final void onVideoStart() {
        // Every call notifies the listener. Only the Moat part below depends on the tracking mode.
        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onVideoStart()");
            return;
        }

        AdEventDispatcher dispatcher = listener.get();
        if (dispatcher != null) {
            dispatcher.notifyStart();
        }
        // Moat tracking
        if (MoatTrackerBridge.getState() == MoatStateConstants.STARTED &&
                holder.ad.moatSettings != null &&
                holder.ad.moatSettings.config != null){
            // In Impression mode the session is created on the main thread; createMoatStartTask
            // sends AD_EVT_START itself after trackVideoAd, so the method returns here. If a
            // session already exists in this mode, nothing is sent.
            if (holder.ad.moatSettings.config.trackingStart == Ad.TrackingStart.Impression) {
                if (moatSession == null) {
                    mainHandler.post(createMoatStartTask());
                    return;
                }
            } else {
                // In other modes the session was started from attachAdView. sendMoatEvent drops
                // this start event if the session does not exist yet.
                sendMoatEvent(MoatEventTypeWrapper.AD_EVT_START, null);
            }
        }
    }

    @Override
    public void onMovieTimeUpdate(int position) {
        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": loadedAd is null on onMovieTimeUpdate()");
            return;
        }

        // Feeds the position into the timeline that drives the impression, viewable and play-time
        // BeaconRequests built in load.
        beaconTimeline.onTimeUpdate(position);

        if (isMoatActive()){
            AdHolder2 s = loadedAd.get();
            if (s == null) {
                reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": loadedAd is null on sendMoatTimingBeaconsIfNeeded()");
                return;
            }
            // Quartile thresholds use integer math with the multiplication first. With duration
            // 30000 they are 7500, 15000 and 22500, and the check is strict, so a position of
            // exactly 7500 does not fire the first quartile. Each flag stops a repeat.
            int dur = s.ad.duration.intValue();
            if (position > dur * 1 / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_FIRST_QUARTILE, position);
            }
            if (position > dur * 2 / 4 && !midPointSent) {
                midPointSent = true;
                sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_MID_POINT, position);
            }
            if (position > dur * 3 / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_THIRD_QUARTILE, position);
            }
        }
    }

    @Override
    public void onViewThrough(int position) {
        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        beaconTimeline.onViewThrough(position);

        // Only the first view-through sends these. A replay's view-through skips them but still
        // does everything below.
        if (!viewThroughSent) {
            viewThroughSent = true;
            sendTimedBeacon(BeaconType.VIEW_THROUGH, position);
            sendEventBeacons(BeaconEvent.VT_100);
        }

        AdHolder2 s = loadedAd.get();
        MovieAdView m = adView.get();
        // The overlay buttons are removed only while a movie view is attached. Each field is
        // cleared under `lock` so addFloatingViews can rebuild it on replay.
        if (s != null && m != null) {
            synchronized (lock) {
                if (topLeftView != null) {
                    adContainer.removeView(topLeftView);
                    topLeftView = null;
                }
            }
            synchronized (lock) {
                if (topRightView != null) {
                    adContainer.removeView(topRightView);
                    topRightView = null;
                }
            }
            synchronized (lock) {
                if (bottomRightView != null) {
                    adContainer.removeView(bottomRightView);
                    bottomRightView = null;
                }
            }
        }

        // A null, NONE or VIEW_THROUGH policy pins the ad in the store at view-through and
        // refreshes requests. The START policy is pinned at impression instead, in load.
        if (holder.ad.viewThroughPolicy == null || holder.ad.viewThroughPolicy == ViewThroughPolicy.NONE || holder.ad.viewThroughPolicy == ViewThroughPolicy.VIEW_THROUGH) {
            adStateStore.keepAdForever(holder.ad.adId);
            eventReporter.refresh();
        }

        AdEventDispatcher dispatcher = listener.get();
        if (dispatcher != null) {
            dispatcher.notifyViewThrough();
        }

        Ad.AdCreative b = getAdSettings();
        // With no creative for this slot, or no replay config, the mode is NONE.
        Ad.AdCreative.ReplayMode rm = b == null || b.replay == null ? Ad.AdCreative.ReplayMode.NONE : b.replay.mode;
        switch (rm) {
            case REPLAY_WITH_BEACON:
                replayWithBeacon(position);
                break;
            case REPLAY_WITHOUT_BEACON:
                replay(position, false);
                break;
            case NONE:
            default:
                // Without a replay, the view-through creative shows until a replay releases it.
                if (player != null) {
                    player.show();
                }
                break;
        }

        // Sent after the replay handling, so on a replay this completion follows replay's
        // AD_EVT_PLAYING at position 0.
        sendMoatEvent(MoatEventTypeWrapper.AD_EVT_COMPLETE, null);

        // Asks the resource scheduler to load under CompletionRequirement, with this controller as
        // listener.
        resourceRequester.loadAd(holder.ad, this, new CompletionRequirement());

    }

    /**
     * Does nothing before a load. Otherwise it requests each URL from specs whose event matches.
     */
    private void sendEventBeacons(BeaconEvent e) {
        AdHolder2 s = loadedAd.get();
        if (s == null) {
            return;
        }

        for (BeaconSpec i : beacons) {
            if (i.event != e) {
                continue;
            }

            String u = i.url;
            // Events outside immediateBeaconTypes are deduplicated by URL. If two LOADED specs
            // share a URL, one request goes out, and a later LOADED call sends nothing for it.
            // CLICK_BEACON, REWIND, PAUSE and RESUME request every time.
            if (!(immediateBeaconTypes.contains(e))) {
                if (!(sentBeaconIds.containsKey(e))) {
                    sentBeaconIds.put(e, new HashSet<String>());
                }
                if (!(sentBeaconIds.get(e).add(u))) {
                    continue;
                }
            }
            eventReporter.requestUrl(u);
        }
    }

    //
    // Document: Send Beacon(Redirect, View-Through).
    //
    final void sendBeacon(BeaconType bt, long pos, @Nullable BeaconLink linkId, @Nullable Map<String, String> extraParams){
        // Passes the current holder, which is null before a load, plus the sound state and
        // peakVolume, always in NORMAL mode.
        eventReporter.sendBeacon(loadedAd.get(), beaconParams, soundEnabled.get(), pos, peakVolume, bt, BeaconMode.NORMAL, linkId, extraParams);
    }

    /**
     * Builds one BeaconRequest per beacon link of the ad, for the timeline. When a link fires, its
     * group's typed beacon is sent if the link belongs to a group, and every spec URL for that
     * link is requested.
     */
    private List<BeaconRequest> createBeaconList(@NonNull final AdHolder2 holder) {

        List<BeaconRequest> list = new ArrayList<BeaconRequest>();

        for (BeaconLink link : holder.ad.getBeaconLinks()) {
            BeaconRequest br = new BeaconRequest(logger, link, new BeaconRequest.BeaconCallback() {
                @Override
                public void onBeacon(long position, @NonNull BeaconLink id) {
                    AdHolder2 s = loadedAd.get();
                    if (s == null) {
                        reportError(ErrorCode.ASSERTION_ERROR, (int)position, TAG + ": loadedAd is null on sendPlayTimeBeacons()");
                        return;
                    }

                    final BeaconGroup t = s.ad.getGroup(id);
                    if (t != null) {
                        sendBeacon(t.type, position, id, null);
                    }
                    List<BeaconSpec> specs = s.ad.getSpecs(id);
                    for (BeaconSpec b : specs) {
                        eventReporter.requestUrl(b.url);
                    }
                }
            }, holder.ad.adId);
            list.add(br);
        }
        return list;
    }

    //
    // Document: Adding floating views.
    //
    private void addFloatingViews(@NonNull final AdHolder2 holder, @Nullable final AdViewLayout l){
        // Needs both a layout and an attached movie view; without either, no buttons are added.
        final MovieAdView m = adView.get();
        if (l == null || m == null) return;

        // The button config depends on the ad format and on this slot's creative. A null config
        // means no overlay buttons.
        final ButtonConfig d = AdViewLayout.selectButtonConfig(holder.format, Ad.getCreative(holder.ad, slotId));

        // Only ALL_TIME and BEFORE_VIEW_THROUGH timings are added here. A corner whose view
        // already exists is skipped, so repeated calls never stack buttons.
        if (topLeftView == null &&
                d != null &&
                (d.topLeftDisplay == DisplayTiming.ALL_TIME ||
                        d.topLeftDisplay == DisplayTiming.BEFORE_VIEW_THROUGH)) {

            // Button width is the container width times the ratio, truncated. For example 720 px
            // times 0.15 is 108 px.
            int buttonWidth = (int)(l.containerSize.x * d.topLeftRatio);
            synchronized (lock) {
                topLeftView = ViewUtil2.createTopLeftView(context, m, this);
                adContainer.addView(topLeftView,
                        ViewUtil2.createOverlayButtonLayoutParams(ButtonPosition.TOP_LEFT, buttonWidth, 0,
                                l.containerSize.x, l.containerSize.y));
            }
        }

        if (topRightView == null &&
                d != null &&
                (d.topRightDisplay == DisplayTiming.ALL_TIME ||
                        d.topRightDisplay == DisplayTiming.BEFORE_VIEW_THROUGH)) {

            int buttonWidth = (int)(l.containerSize.x * d.topRightRatio);

            synchronized (lock) {
                topRightView = ViewUtil2.createTopRightView(context, m, this);
                adContainer.addView(topRightView,
                        ViewUtil2.createOverlayButtonLayoutParams(ButtonPosition.TOP_RIGHT, buttonWidth,
                                0, l.containerSize.x, l.containerSize.y));
            }
        }

        if (bottomRightView == null &&
                d != null &&
                (d.bottomRightDisplay == DisplayTiming.ALL_TIME ||
                        d.bottomRightDisplay == DisplayTiming.BEFORE_VIEW_THROUGH)) {
            // sound button in the bottom right corner of the container.

            int buttonWidth = (int)(l.containerSize.x * d.bottomRightRatio);

            // The sound button host is a bare FrameLayout that setupSoundButton fills.
            // setSoundEnabled later redraws it through updateSoundState.
            bottomRightView = new FrameLayout(context);
            ViewUtil2.setupSoundButton(context, bottomRightView, this);
            synchronized (lock) {

                // Unlike the top corners, this position comes from the layout's placement plus
                // margin, not from the container size.
                adContainer.addView(bottomRightView, ViewUtil2.createOverlayButtonLayoutParams(ButtonPosition.BOTTOM_RIGHT, buttonWidth, 0,
                        l.placement.x + l.margin.x, l.placement.y + l.margin.y));
            }
        }
    }



    //
    // Document: startLoad
    // from load.
    //
    private boolean startLoad() {
        // A pending error blocks the load; reportError sends it and sets ERROR.
        ErrorCode e = pendingError.get();
        if (e != null) {
            reportError(e, 0, null);
            return false;
        }

        // Sends a refresh only if the store had one queued; the consume call takes the request.
        if(adStateStore.consumeRefreshRequest()){
            eventReporter.refresh();
        }

        // Only NOT_LOADED may start loading, so each controller loads at most once. A second load
        // reports INVALID_STATE.
        synchronized (lock) {
            if (state != FiveAdState.NOT_LOADED) {
                reportError(ErrorCode.INVALID_STATE, 0, null);
                return false;
            }
            state = FiveAdState.LOADING;
        }

        // Takes the SDK-wide sound setting. Through setSoundEnabled this also redraws any sound
        // button and updates Moat volume.
        setSoundEnabled(AdSdk.getInstance().isSoundEnabled());

        return true;
    }

    //
    // document reportError.
    //
    final void reportError(@NonNull ErrorCode e, int position, @Nullable String msg){
        // Forces ERROR from any state, including CLOSED. After an error, handleClose can still
        // close the ad.
        synchronized (lock) {
            state = FiveAdState.ERROR;
        }
        ErrorCode pending = pendingError.get();
        // If pendingError is not null, we need to report this as a pendingError.
        ErrorCode reported = pending == null ? e : pending;
        // The report carries the ad, format and impression timestamp only when an ad is loaded.
        AdHolder2 s = loadedAd.get();
        eventReporter.sendReport(beaconParams, slotId, reported, msg,
                s == null ? null : s.ad,
                s == null ? null : s.format,
                s == null ? null : s.getTimestamp(),
                soundEnabled.get(),
                position);

        // ERROR event beacons are deduplicated, so each URL is requested once even across several
        // errors.
        sendEventBeacons(BeaconEvent.ERROR);
        AdEventDispatcher dispatcher = listener.get();
        if (dispatcher != null) {
            dispatcher.notifyError(ErrorCode.toPublicError(reported));
        }
        // Posted because errors arrive from any thread and releaseAdView touches views.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseAdView();
            }
        });

    }

    //
    // Document: click from the ad view.
    //
    final void onAdClick(int position){
        final AdHolder2 s = loadedAd.get();
        if (s == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }

        handleClick(position);
    }

    //
    // Document: Handle Click. Notify dispatcher.notifyClick
    //
    private void handleClick(final int position) {
        final AdHolder2 s = loadedAd.get();
        if (s == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }
        final AdEventDispatcher dispatcher = listener.get();
        // These values are captured now, so the background thread uses the listener and sound
        // state as they were at the click.
        final boolean soundOn = soundEnabled.get();
        final String slot = slotId;

        // Sent on the caller's thread before the redirect work. CLICK_BEACON is never
        // deduplicated, so every click requests these URLs again.
        sendEventBeacons(BeaconEvent.CLICK_BEACON);
        // A new thread per click looks up the ad flag and builds the REDIRECT beacon URL as the
        // browser target before anything is opened.
        Thread t = new Thread(new SafeTask() {
            @Override
            final void execute() {
                boolean isFlagged = adStateStore.isAdFlagged(slot, s.ad.adId);
                String url = urlBuilder.buildBeaconUrl(s, beaconParams, BeaconType.REDIRECT, BeaconMode.NORMAL, soundOn, position, peakVolume, isFlagged, null, null);
                Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the app id equals this literal, the intent is parked as AdSdk's pending task
                // instead of started. A main-thread task notifies the click and then clears the
                // pending task.
                if(AdSdk.getInstance().config.appId.equals("APP_ID_PLACEHOLDER")){
                    AdSdk.getInstance().setPendingTask(new ActivityStarter(context, intent));
                    mainHandler.post(new SafeTask(){
                        @Override
                        final void execute() {
                            if(dispatcher != null){
                                dispatcher.notifyClick();
                            }
                            AdSdk.getInstance().setPendingTask(null);
                        }
                    });
                    return;
                }

                // Here openRedirect and notifyClick run on the click thread, not on the main
                // thread.
                if(directRedirect){
                    AdSdk.getInstance().openRedirect(slot, intent);
                    if(dispatcher != null){
                        dispatcher.notifyClick();
                    }
                    return;
                }

                // Otherwise the ad's redirect type decides, on the main thread. Every branch ends
                // with notifyClick.
                mainHandler.post(new SafeTask() {
                    @Override
                    final void execute() {
                        RedirectType rt = s.ad.redirectType;
                        if (rt == RedirectType.REDIRECT_IN_BROWSER) {
                            context.startActivity(intent);
                        } else if (rt == RedirectType.REDIRECT_IN_WEBVIEW) {
                            // Nothing is opened for in-WebView redirects.
                        } else if (rt == RedirectType.BEACON) {
                            // A BEACON redirect opens nothing; it only sends the timed REDIRECT
                            // beacon.
                            AdHolder2 holder = loadedAd.get();
                            if (holder == null) {
                                reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on sendRedirectBeacon()");
                            } else {
                                sendTimedBeacon(BeaconType.REDIRECT, position);
                            }
                        } else if (rt == RedirectType.REDIRECT_TO_APP) {
                            // The REDIRECT beacon goes out only when an app URL exists. A null app
                            // URL opens the browser intent with no beacon.
                            String appUrl = s.ad.appUrl;
                            if (appUrl != null) {
                                AdHolder2 holder = loadedAd.get();
                                if (holder == null) {
                                    reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on sendRedirectBeacon()");
                                } else {
                                    sendTimedBeacon(BeaconType.REDIRECT, position);
                                }

                                try {
                                    Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                    // The parsed intent is limited to activities that accept
                                    // BROWSABLE, loses any explicit component and selector, and
                                    // has its URI-permission grant flags removed before it is
                                    // started.
                                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    appIntent.setComponent(null);
                                    appIntent.setSelector(null);
                                    appIntent.setFlags(appIntent.getFlags()
                                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                    // A parse failure or a failed start falls back to the browser
                                    // intent.
                                    context.startActivity(appIntent);
                                } catch (Throwable t) {
                                    // failed to open appUrl, fall back to redirect in browser.
                                    context.startActivity(intent);
                                }
                            } else {
                                context.startActivity(intent);
                            }
                        }

                        if (dispatcher != null) {
                            dispatcher.notifyClick();
                        }
                    }
                });
            }
        });
        // Nothing waits for this thread, so handleClick returns at once.
        t.start();
    }

    //
    // Document: replay and send the rewind beacons.
    //
    void replayWithBeacon(int position){
        // Same as replay, plus the REPLAY beacon and the REWIND event beacons.
        replay(position, true);
    }

    //
    // Document: AdUnit Event
    // This event is only called when error occurs.
    //
    @Override
    public final void onError(int position, AdException exc) {
        // Uses the exception's code; its text goes into the report message.
        reportError(exc.errorCode, position, TAG + ": exc=" + exc);
    }

    @Override
    public final void onProgress(long position, double dur) {
        // The second argument only raises peakVolume, never lowers it, and both values also go to
        // the timeline.
        peakVolume = Math.max(peakVolume, dur);
        beaconTimeline.onProgress(position, dur);
    }

    //
    // Document: setListener
    //
    final void setListener(@Nullable AdEventDispatcher dispatcher) {
        // A null dispatcher silences all listener notifications; the beacons still go out.
        listener.set(dispatcher);
    }

    @Override
    public final void onInaccessibleResourceFound(Ad ad, CachedFile file, ErrorCode errorCode) {
        MovieAdView m = adView.get();
        // Uses the player position when a movie view is attached, otherwise 0. The store hears
        // about the bad resource after the error report.
        reportError(errorCode, m == null ? 0 : m.getCurrentPosition(), "onInaccessibleResourceFound");
        adStateStore.onInaccessibleResourceFound(ad, file, errorCode);
    }

    //
    // Document: load
    //
    final void load(final boolean withAdCheck, @NonNull final AdListener adListener){
        // Built before startLoad, but the store gets it only if startLoad lets the load go ahead.
        LoadListener loadListener = new LoadListener() {
            @Override
            public void onSuccess(@NonNull final AdHolder2 holder) {
                // Set first so every callback, including those fired by the beacon requests built
                // below, can find the holder.
                loadedAd.set(holder);
                List<BeaconRequest> list = new ArrayList<BeaconRequest>();
                BeaconRequest br = new BeaconRequest(logger, holder.ad.impressionSpec.link, new BeaconRequest.BeaconCallback() {
                    @Override
                    public void onBeacon(long position, @NonNull BeaconLink id) {
                        // The impression counts only while LOADED. After a close or an error it
                        // reports INVALID_STATE, which sets ERROR.
                        synchronized (lock) {
                            if (state != FiveAdState.LOADED) {
                                reportError(ErrorCode.INVALID_STATE, 0, null);
                                return;
                            }
                        }

                        final AdHolder2 s = loadedAd.get();
                        if (s == null) {
                            reportError(ErrorCode.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onImpression()");
                            return;
                        }

                        // Stamps the impression time, which error reports then include.
                        s.setTimestamp(System.currentTimeMillis());
                        // send the impression beacon.
                        sendBeacon(BeaconType.IMPRESSION, position, s.ad.impressionSpec.link, null);
                        sendEventBeacons(BeaconEvent.IMPRESSION);
                        // UNTIL_IMPRESSION removes the ad from the store at impression. Otherwise
                        // a START view-through policy pins it here instead of at view-through.
                        if (s.ad.playbackPolicy == PlaybackPolicy.UNTIL_IMPRESSION) {
                            adStateStore.removeAd(s.ad.adId);
                        } else if (s.ad.viewThroughPolicy == ViewThroughPolicy.START) {
                            adStateStore.keepAdForever(s.ad.adId);
                        }
                        eventReporter.refresh();
                        // Image creatives get an extra impression notification; movies do not.
                        if (s.ad.creativeType == CreativeType.IMAGE) {
                            AdEventDispatcher dispatcher = listener.get();
                            if (dispatcher != null) {
                                dispatcher.notifyImpressionImage();
                            }
                        }
                    }
                }, holder.ad.adId);

                list.add(br);

                // The viewable-impression request has no state check, unlike the impression
                // request.
                br = new BeaconRequest(logger, holder.ad.viewableSpec.link, new BeaconRequest.BeaconCallback() {
                    @Override
                    public void onBeacon(long position, @NonNull BeaconLink id) {
                        final AdHolder2 s = loadedAd.get();
                        if (s == null) {
                            reportError(ErrorCode.ASSERTION_ERROR, (int)position, TAG + ": sizedAd is null on onResume()");
                        } else {
                            // send the viewable impression beacon.
                            sendBeacon(BeaconType.VIMP, (int)position, s.ad.viewableSpec.link, null);
                            sendEventBeacons(BeaconEvent.VIEWABLE_IMPRESSION);
                            eventReporter.refresh();
                        }
                    }
                }, holder.ad.adId);

                list.add(br);

                // Timeline order is the impression request, then the viewable request, then one
                // request per beacon link.
                list.addAll(createBeaconList(holder));

                beaconTimeline = new BeaconTimeline(list);

                // begin requesting resources
                resourceRequester.loadAd(holder.ad, AdController.this, new LoadRequirement());

                // notify the user that the ad is loaded.
                adListener.onAdLoaded(holder);
                // Event beacon specs are added only after onAdLoaded returns; a null list adds
                // none.
                if(holder.ad.eventBeacons != null) {
                    beacons.addAll(holder.ad.eventBeacons);
                }

                // The listener and store calls above may have changed the state. Then
                // INVALID_STATE is reported and no LOAD beacon or loaded notification goes out.
                synchronized (lock) {
                    if (state != FiveAdState.LOADING) {
                        reportError(ErrorCode.INVALID_STATE, 0, null);
                        return;
                    }
                    state = FiveAdState.LOADED;
                }

                Map<String,String> extra = new HashMap<String, String>();
                // The "laa" flag on the LOAD beacon marks a load that went through checkAndShowAd.
                if(withAdCheck){
                    extra.put("laa", "1");
                }
                // now send load beacons.
                sendBeacon(BeaconType.LOAD, 0, null, extra);
                sendEventBeacons(BeaconEvent.LOADED);

                // notify the listener
                AdEventDispatcher dispatcher = listener.get();
                if (dispatcher != null) {
                    dispatcher.notifyLoaded();
                }
            }

            @Override
            public void onError(@NonNull ErrorCode e) {
                reportError(e, 0, null);
            }
        };

        // A failed startLoad has already reported its error, and the store is never asked.
        if(!startLoad()){
            return;
        }

        // withAdCheck chooses between checkAndShowAd and a plain requestAd.
        if(withAdCheck){
            adStateStore.checkAndShowAd(eventReporter, beaconParams, loadListener);
        }else{
            adStateStore.requestAd(beaconParams, loadListener);
        }
    }

    /**
     * Replays the currently loaded ad.
     */
    private void replay(int position, boolean withBeacon){
        // reload the ad.
        AdHolder2 holder = loadedAd.get();
        // Called from onViewThrough for both replay modes.
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onReplay()");
            return;
        }

        // Releases the player that may have been shown after view-through, then re-adds the
        // overlay buttons that onViewThrough removed.
        AdView p = player;
        if(p != null){
            p.release();
        }

        player = null;
        // Uses the layout from attachAdView; if none was stored, no buttons are added.
        addFloatingViews(holder, layout.get());

        if(withBeacon){
            sendTimedBeacon(BeaconType.REPLAY, position);
            sendEventBeacons(BeaconEvent.REWIND);
        }

        // Always tells Moat that playback resumes from position 0, with or without beacons.
        sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_PLAYING, 0);

        MovieAdView adU = adView.get();
        if(adU != null){
            // Resets the attached movie view for the next run; if none is attached, nothing
            // resets.
            adU.reset();
        }

        AdEventDispatcher dispatcher = listener.get();
        if(dispatcher != null){
            dispatcher.notifyReplay();
        }
    }

    // Send a moat point.
    private void sendMoatEventAt(final MoatEventTypeWrapper eventType, final int pos) {
        // Boxes the position so the event carries it; sendMoatEvent with null sends a
        // position-less event.
        sendMoatEvent(eventType, pos);
    }

    // Send a moat tracker event in the UI thread.
    private void sendMoatEvent(final MoatEventTypeWrapper eventType, final Integer pos){
        // Without a session the event is dropped, not queued.
        if (moatSession == null){
            return;
        }
        // Off the main thread the call is re-posted to the main thread and goes through this check
        // again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new SafeTask() {
                @Override
                final void execute() {
                    sendMoatEvent(eventType, pos);
                }
            });
        } else {
            try{
                MoatAdEventWrapper e = pos != null ? new MoatAdEventWrapper(eventType, pos) : new MoatAdEventWrapper(eventType);
                moatSession.dispatchEvent(e);
            }catch(WrappedException ignored){
                return;
            }
        }
    }

    private void sendTimedBeacon(BeaconType type, long position){
        // A beacon with no link and no extra parameters.
        sendBeacon(type, position, null, null);
    }

    private void reportErrorMessage(ErrorCode errorCode, String message) {
        // Reports at the player position when a movie view is attached, otherwise at 0.
        MovieAdView view = adView.get();
        reportError(errorCode, view == null ? 0 : view.getCurrentPosition(), message);
    }

    private void updateSoundState(boolean enabled, @Nullable FrameLayout soundLayout) {
        //sound button!
        MovieAdView m = adView.get();
        // Stored before the view and the Moat session are updated.
        soundEnabled.set(enabled);
        if (m != null) {
            // we have to update the player about change in the sound state.
            m.setSoundEnabled(enabled);
        }

        // Redraws the sound button in the given host; with null, no button is redrawn.
        if(soundLayout != null){
            ViewUtil2.setupSoundButton(context, soundLayout, this);
        }

        if (isMoatActive()) {
            // Moat receives full volume when sound is on and zero when it is off.
            final Double v =  enabled ? MoatAdEventWrapper.ONE : MoatAdEventWrapper.ZERO;
            MoatTrackerBridge.runSafely("sound toggle to: " + v, new MoatAction(){
                @Override
                public final void run() throws WrappedException {
                    moatSession.setPlayerVolume(v);
                }
            });
        }
    }

    //
    // Document: AdUnit Event
    //
    @Override
    public final void onPause(int position) {
        // Pauses the timeline even when no ad is loaded, before the null check.
        beaconTimeline.pause();

        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onPause()");
            return;
        }

        // PAUSE is an immediate type, so every pause requests its event URLs again.
        sendTimedBeacon(BeaconType.PAUSE, position);
        sendEventBeacons(BeaconEvent.PAUSE);
        sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_PAUSED, position);

        AdEventDispatcher dispatcher = listener.get();
        if (dispatcher != null) {
            dispatcher.notifyPause();
        }
    }

    //
    // Document: AdUnit Event
    //
    @Override
    public final void onResume(int position) {
        // Mirrors onPause, and PAUSE and RESUME both repeat on every call.
        AdHolder2 holder = loadedAd.get();
        if (holder == null) {
            reportError(ErrorCode.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onResume()");
            return;
        }

        sendTimedBeacon(BeaconType.RESUME, position);
        sendEventBeacons(BeaconEvent.RESUME);
        sendMoatEventAt(MoatEventTypeWrapper.AD_EVT_PLAYING, position);

        AdEventDispatcher dispatcher = listener.get();
        if (dispatcher != null) {
            dispatcher.notifyResume();
        }
    }

    //
    // Document: AdUnit Event
    //
    @Override
    public final void onStall(int position) {

        // Pauses the timeline like onPause, but sends only the STALLED beacon and no Moat event.
        beaconTimeline.pause();

        AdHolder2 s = loadedAd.get();
        if (s != null) {
            sendTimedBeacon(BeaconType.STALLED, position);
            AdEventDispatcher dispatcher = listener.get();
            if (dispatcher != null) {
                dispatcher.notifyStall();
            }
        }
    }

    //
    // Document: AdUnit Event
    //
    @Override
    public final void onRecover(int position) {
        // Sends the RECOVERED beacon and notifies; it does nothing when no ad is loaded.
        AdHolder2 s = loadedAd.get();
        if (s != null) {
            sendTimedBeacon(BeaconType.RECOVERED, position);
            AdEventDispatcher dispatcher = listener.get();
            if (dispatcher != null) {
                dispatcher.notifyRecover();
            }
        }

    }

    //
    // Document: AdUnit Event
    //
    @Override
    public final void onError(ErrorCode e) {
        // Used for error codes reported without a position, so position 0 is sent.
        reportError(e, 0, null);
    }

    //
    // Document: setSoundEnabled
    //
    final void setSoundEnabled(boolean enabled){
        AdView p = player;
        // The sound button host is the player's layout if it has one, otherwise the bottom-right
        // button frame, which may be null.
        FrameLayout soundLayout = p == null || p.getLayout() == null ? this.bottomRightView : p.getLayout();
        updateSoundState(enabled, soundLayout);
    }

    //
    // Document: setSoundEnabledWithLayout.
    // Also stores the sound setting in the delivery config.
    //
    final void setSoundEnabledWithLayout(boolean enabled, @Nullable FrameLayout soundLayout) {

        // Saves the choice in the store's delivery config, creating a config when none exists,
        // before it is applied to the view.
        synchronized (lock) {
            DeliveryConfig c = adStateStore.getAdConfig();
            if(c == null){
                c = new DeliveryConfig();
            }
            c.soundEnabled = enabled ? Ad.SoundSetting.ENABLED : Ad.SoundSetting.DISABLED;
            adStateStore.setAdConfig(c);
        }

        updateSoundState(enabled, soundLayout);
    }

    //
    // Document:
    // AdUnit event
    //
    @Override
    public final void onReady() {
        AdHolder2 holder = loadedAd.get();

        // Reports at the current player position via reportErrorMessage.
        if (holder == null) {
            reportErrorMessage(ErrorCode.ASSERTION_ERROR, TAG + ": sizedAd is null on onUpdate()");
            return;
        }

        ErrorCode e = pendingError.get();
        // Report a newly set pending error once.
        if (e != null && lastError != e) {
            reportErrorMessage(e, null);
        }

        // Updated even to null. If the pending error is X, then null, then X again, X is reported
        // twice.
        lastError = e;

        // begin requesting resources
        if (holder.ad.creativeType == CreativeType.MOVIE && holder.ad.cachePolicy == CachePolicy.PARTIAL_CACHE_PLAYER) {
            // Only movie creatives with the PARTIAL_CACHE_PLAYER cache policy request more
            // resources here, under ViewableRequirement.
            resourceRequester.loadAd(holder.ad, this, new ViewableRequirement());
        }
    }

    private void releaseAdView() {
        // getAndSet hands the view to just one caller, so two racing releases cannot both stop it.
        MovieAdView u = adView.getAndSet(null);
        if (u != null) {
            u.stop();
        }

        // The container is cleared even when no movie view was attached.
        ViewUtil2.clearViews(adContainer);
    }


    private boolean isMoatActive(){
        // True once createMoatStartTask has created a session. No code here clears it again.
        return moatSession != null;
    }

    // Creates a task that starts Moat tracking for the loaded ad.
    private Runnable createMoatStartTask(){
        // The holder is captured when the task is built, not when it runs.
        final AdHolder2 s = loadedAd.get();
        return new SafeTask(){
            @Override
            final void execute() {

                if(s.ad == null || s.ad.moatSettings == null || s.ad.moatSettings.config == null) {
                    return;
                }
                final MovieAdView movieView = adView.get();
                // The task ends quietly when no movie view or movie player is attached yet.
                if(movieView == null){
                    return;
                }

                if(movieView.getMoviePlayer() == null){
                    return;
                }

                final Ad.MoatConfig spec;
                spec = s.ad.moatSettings.config;

                try{
                    MoatFactoryWrapper moatFactory = MoatFactoryWrapper.create();
                    // The session is stored before trackVideoAd, so if tracking throws, the
                    // session stays set.
                    moatSession = moatFactory.createTracker(new MoatVideoTrackerPlugin(spec.partnerCode));
                    Map<String, String> moatMetaData = new HashMap<String, String>();
                    for (Ad.MoatParameter paramPair : spec.parameters) {
                        String metaKey = paramPair.key;
                        String metaValue = paramPair.value;
                        // Macros are replaced only in strings that contain "{{". For campaign 42,
                        // "cid={{CAMPAIGN_ID}}" becomes "cid=42"; unknown macros stay as they are.
                        if (metaKey.contains("{{")) {
                            String c = Integer.toString(loadedAd.get().ad.adId.campaignId);
                            String cr = Integer.toString(loadedAd.get().ad.adId.creativeId);
                            metaKey = metaKey.replace("{{CAMPAIGN_ID}}", c).replace("{{CREATIVE_ID}}", cr);
                            metaKey = metaKey.replace("{{APP_ID}}", AdSdk.getInstance().config.appId).replace("{{SLOT_ID}}", slotId);
                        }
                        if (metaValue.contains("{{")) {
                            String c = Integer.toString(loadedAd.get().ad.adId.campaignId);
                            String cr = Integer.toString(loadedAd.get().ad.adId.creativeId);
                            metaValue = metaValue.replace("{{CAMPAIGN_ID}}", c).replace("{{CREATIVE_ID}}", cr);
                            metaValue = metaValue.replace("{{APP_ID}}", AdSdk.getInstance().config.appId).replace("{{SLOT_ID}}", slotId);
                        }
                        moatMetaData.put(metaKey, metaValue);
                    }


                    // Prefers the view's duration when it is positive, otherwise the duration from
                    // the ad data.
                    Integer dur = movieView.duration > 0 ? Integer.valueOf(movieView.duration) : s.ad.duration;
                    moatSession.trackVideoAd(moatMetaData, dur, movieView);
                    // In Impression mode the start event follows tracking here, which is why
                    // onVideoStart returns after posting this task.
                    if (spec.trackingStart == Ad.TrackingStart.Impression) {
                        sendMoatEvent(MoatEventTypeWrapper.AD_EVT_START, null);
                    }
                }catch(WrappedException ignored){
                    return;
                }

            }
        };
    }

    /**
     * A SafeTask that starts its intent when run; the click path hands one to
     * AdSdk.setPendingTask.
     */
    static final class ActivityStarter extends SafeTask{
        private final Context context;
        private final Intent intent;
        ActivityStarter(Context context, Intent intent){
            this.context = context;
            this.intent = intent;
        }

        @Override
        final void execute() {
            context.startActivity(intent);
        }
    }

    @Nullable
    final AdHolder2 getLoadedAd(){
        return loadedAd.get();
    }

    @NonNull
    final CreativeType getCreativeType() {
        AdHolder2 s = getLoadedAd();
        // Before a load this returns NOT_LOADED instead of null.
        return s == null ? CreativeType.NOT_LOADED : s.ad.creativeType;
    }

    final FiveAdState getState(){
        synchronized (lock) {
            // Read under `lock` so callers see the latest transition.
            return state;
        }
    }

    final String getAdUrl(){
        AdHolder2 s = loadedAd.get();
        // Null before a load, or when the ad has no URL.
        return s == null ? null : s.ad.adUrl;
    }

    @Nullable
    final Ad.AdCreative getAdSettings(){
        AdHolder2 s = loadedAd.get();
        // Null before a load; otherwise the creative chosen for this slot.
        return s == null ? null : Ad.getCreative(s.ad, slotId);
    }

}
