/*
 * Runs one ad slot's lifecycle: it loads an ad through the cache, follows playback, sends beacons
 * and passes events to the app listener. A load moves the state from NOT_LOADED through LOADING to
 * LOADED under the lock. Any reported error moves it to ERROR, and closing is allowed only from
 * LOADED or ERROR. Player callbacks (start, time, progress, pause, view-through) feed the beacon
 * timeline built when the load succeeds. Clicks, closes, replays and sound toggles from the
 * player, the inline custom layout, HTML macros and the full-screen controller all come back into
 * the same methods here. An error reference shared from outside overrides every error code this
 * class reports.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CachePolicy;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.ViewThroughPolicy;
import com.elvovia.ad.internal.ad.PlaybackPolicy;
import com.elvovia.ad.internal.ad.beacon.BeaconEvent;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconGroup;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.custom_layout.HitArea;
import com.elvovia.ad.internal.ad.custom_layout.LayoutAction;
import com.elvovia.ad.internal.ad.custom_layout.LayoutActionType;
import com.elvovia.ad.internal.beacon.BeaconTimeline;
import com.elvovia.ad.internal.beacon.BeaconRequest;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.logger.AdLogger;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ImpressionRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.LoadRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ViewableRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.CompletionRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the resource listener for downloads it requests and as the player's event listener. The
 * player, app listener and loaded ad sit in atomic references because player callbacks, the click
 * worker thread and posted main-thread tasks all read them.
 */
class AdController2 implements ResourceListener, AdEventListener2 {
    private static final String TAG = "com.elvovia.ad.d";
    /**
     * When true, a click hands the redirect intent to the SDK's openRedirect and skips the
     * per-redirect-type handling done on the main thread.
     */
    private final boolean inlineRedirect;
    private final ResourceScheduler resourceDownloader;
    final String slotId;
    private final AtomicReference<AdViewBase2> playerRef;
    private final AtomicReference<AdEventDispatcher> listenerRef;
    /**
     * Current sound flag, read into every beacon and into the redirect URL; applySoundEnabled
     * keeps it and the attached player in step.
     */
    final AtomicBoolean soundEnabled;
    /**
     * Null until a load succeeds; nearly every callback checks it first and reports
     * ASSERTION_ERROR when it is missing.
     */
    private final AtomicReference<AdHolder2> loadedAdRef;
    protected final AdLogger logger;
    /**
     * Guards state and the write of the stored delivery config; reportError also takes it, and
     * Java monitors are reentrant, so reportError can be called from inside a synchronized block
     * here.
     */
    private final Object lock;
    private final AdRequester beaconSender;
    /**
     * Event beacons copied from the loaded ad in onSuccess; sendCustomBeacons scans this list by
     * event.
     */
    private final List<BeaconSpec> beacons;
    /**
     * Events in this set send their custom beacon URLs on every occurrence; all other events go
     * through the per-event deduplication in sentBeacons.
     */
    private final Set<BeaconEvent> immediateBeaconTypes;
    /**
     * Per event, the URLs already requested, so that a non-immediate event such as VT_100 requests
     * each URL at most once even if the event is raised again.
     */
    private final EnumMap<BeaconEvent, Set<String>> sentBeacons;
    private final AssetCache assetCache;
    /**
     * Ensures the VIEW_THROUGH beacon and VT_100 custom beacons go out once, even if view-through
     * is reached again after a replay.
     */
    private boolean viewThroughSent;
    /**
     * Built from the impression, viewable and ad beacon links only when a load succeeds; the
     * playback callbacks that use it require a successful load first.
     */
    private BeaconTimeline beaconTracker;
    private final Context context;
    private final Handler mainHandler;
    private final AdRequestId adRequest;
    /**
     * Highest volume reported by onProgress so far, not the latest one, sent with every beacon and
     * with the redirect URL.
     */
    private double volume;
    @Nullable
    private final CustomLayoutView adLayout;
    @Nullable
    private AdOverlay overlay;
    private FiveAdState state;
    private final AdCache adStore;
    private final AdApiClient urlBuilder;
    /**
     * External video tracker, null until the tracking-start task creates it; every tracker event
     * is dropped while it is null.
     */
    private MoatTrackerBridge.MoatCustomTracker moatTracker;
    /**
     * These three flags make each quartile event fire at most once per controller, even across
     * replays.
     */
    private boolean firstQuartileSent;
    private boolean midPointSent;
    private boolean thirdQuartileSent;
    @Nullable
    FullScreenAdController fullScreenView;
    @Nullable
    private ErrorCode lastError;
    /**
     * Shared error supplied by the caller; when set, beginLoad refuses to load and reportError
     * reports this code in place of the one passed in.
     */
    private final AtomicReference<ErrorCode> errorRef;

    AdController2(
            final Context context,
            final AdLogger logger,
            final AssetCache assetCache,
            final String slotId,
            final FiveAdFormat format,
            @Nullable final CustomLayoutView layout,
            final AdCache adCache,
            final AdApiClient urlBuilder,
            final AdRequester sendBeacon,
            final ResourceScheduler resourceDownloader,
            final AtomicReference<ErrorCode> errorRef,
            final boolean inlineRedirect) {
        this.playerRef = new AtomicReference<AdViewBase2>(null);
        this.listenerRef = new AtomicReference<AdEventDispatcher>(null);
        this.soundEnabled = new AtomicBoolean(true);
        this.loadedAdRef = new AtomicReference<AdHolder2>(null);
        this.lock = new Object();
        this.beacons = new ArrayList<BeaconSpec>();
        this.immediateBeaconTypes = new HashSet<BeaconEvent>(Arrays.asList(BeaconEvent.CLICK_BEACON, BeaconEvent.REWIND, BeaconEvent.PAUSE, BeaconEvent.RESUME));
        this.sentBeacons = new EnumMap<BeaconEvent, Set<String>>(BeaconEvent.class);
        this.viewThroughSent = false;
        this.beaconTracker = null;
        this.volume = 0.0;
        this.state = FiveAdState.NOT_LOADED;
        this.moatTracker = null;
        this.firstQuartileSent = false;
        this.midPointSent = false;
        this.thirdQuartileSent = false;
        this.fullScreenView = null;
        this.lastError = null;
        this.context = context;
        this.logger = logger;
        this.assetCache = assetCache;
        this.slotId = slotId;
        this.adLayout = layout;
        this.adStore = adCache;
        this.urlBuilder = urlBuilder;
        this.beaconSender = sendBeacon;
        this.resourceDownloader = resourceDownloader;
        this.errorRef = errorRef;
        this.inlineRedirect = inlineRedirect;
        // The request id binds the SDK's configured app id, this slot and the format; it is reused
        // for every beacon, report and cache request of this controller.
        this.adRequest = AdRequestId.create(AdSdk.getInstance().config.appId, slotId, format);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replays from the player's current position with beacons; with no player it replays from
     * position 0.
     */
    final void replay() {
        final AdViewBase2 player = this.playerRef.get();
        if (player == null) {
            this.handleReplay(0, true);
        } else {
            // The paused flag is read before handleReplay resets the player, and the callback puts
            // it back on the movie view, so a replay started while paused stays paused.
            final boolean paused = player.isPaused();
            player.setViewCallback(new PlayerAction() {
                @Override
                public final void run(final MovieAdView movieAdView) {
                    movieAdView.setPaused(paused);
                }
            });
            this.handleReplay(player.getCurrentPosition(), true);
        }
    }

    /**
     * Does nothing unless an ad has loaded, so a player attached before loading is not stored. On
     * each attach it rebuilds the overlay, pushes the current sound flag, and wires the inline
     * layout with the creative's custom layout config.
     */
    final void attachPlayer(final AdViewBase2 player) {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            return;
        }
        this.playerRef.set(player);
        this.overlay = new AdOverlay(player);
        player.setSoundEnabled(this.soundEnabled.get());
        if (this.adLayout != null) {
            this.adLayout.setLayoutConfig(this.getAdConfig().customLayout);
            this.adLayout.attachMovieView(player, holder, this.createHtmlCallback(player), this.createLayoutClickListener(player, this.getAdConfig()), null);
            this.overlay.attachLayout(this.adLayout);
        }
        player.onShown();
        // The tracking-start task is handed over only when the tracker bridge has started, no
        // tracker exists yet and the ad asks for OnLoad tracking start; otherwise the player gets
        // null.
        player.showTextureView(MoatTrackerBridge.getState() == MoatStateConstants.STARTED && this.moatTracker == null
                && holder.ad.moatSettings != null && holder.ad.moatSettings.config != null
                && holder.ad.moatSettings.config.trackingStart == Ad.TrackingStart.OnLoad ? this.createTrackingStartTask() : null);
    }

    /**
     * Checks, in order, the shared error, a pending cache refresh, and the NOT_LOADED state, then
     * sets LOADING and applies the SDK-wide sound setting. It returns false after reporting the
     * error on either failure.
     */
    private boolean beginLoad() {
        final ErrorCode error = this.errorRef.get();
        if (error != null) {
            this.reportError(error, 0, null);
            return false;
        }
        if (this.adStore.consumeRefreshRequest()) {
            this.beaconSender.refresh();
        }
        synchronized (this.lock) {
            // A second load on the same controller lands here, because the state never returns to
            // NOT_LOADED.
            if (this.state != FiveAdState.NOT_LOADED) {
                this.reportError(ErrorCode.INVALID_STATE, 0, null);
                return false;
            }
            this.state = FiveAdState.LOADING;
        }
        this.applySoundEnabled(AdSdk.getInstance().isSoundEnabled());
        return true;
    }

    /**
     * Always sets ERROR first, then sends an error report carrying whatever is known about the
     * loaded ad (nulls when nothing loaded), fires ERROR custom beacons, and notifies the listener
     * with the public error code.
     */
    final void reportError(final ErrorCode errorType, final int position, @Nullable final String message) {
        synchronized (this.lock) {
            this.state = FiveAdState.ERROR;
        }

        final ErrorCode errorRef = this.errorRef.get();
        ErrorCode reported;
        if (errorRef == null) {
            reported = errorType;
        } else {
            reported = errorRef;
        }

        final AdHolder2 adHolder2 = this.loadedAdRef.get();
        this.beaconSender.sendReport(this.adRequest, this.slotId, reported, message, (adHolder2 != null) ? adHolder2.ad : null, (adHolder2 != null) ? adHolder2.format : null, (adHolder2 != null) ? Long.valueOf(adHolder2.getTimestamp()) : null, Boolean.valueOf(this.soundEnabled.get()), position);

        this.sendCustomBeacons(BeaconEvent.ERROR);

        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.notifyError(ErrorCode.toPublicError(reported));
        }

        // The view is released on the main thread through the handler, because reportError is also
        // called from worker threads and from tracker callbacks.
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                AdController2.this.releaseView();
            }
        });
    }

    /**
     * Fires click custom beacons on the caller's thread, then builds the redirect URL on a new
     * thread and picks one of three ways to open it. In every path the listener gets notifyClick.
     */
    final void handleClick(final int position) {
        if (this.loadedAdRef.get() == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onClick()");
            return;
        }

        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onClick()");
            return;
        }

        final AdEventDispatcher dispatcher = this.listenerRef.get();
        final boolean volumeEnabled = this.soundEnabled.get();
        final String slotId = this.slotId;
        // CLICK_BEACON is in immediateBeaconTypes, so its custom beacons fire on every click.
        this.sendCustomBeacons(BeaconEvent.CLICK_BEACON);

        new Thread(new SafeTask() {
            @Override
            final void execute() {
                // This cache flag is passed into the redirect URL as clickRecorded.
                final boolean clickRecorded = AdController2.this.adStore.isAdFlagged(slotId, holder.ad.adId);

                final String redirect = AdController2.this.urlBuilder.buildBeaconUrl(holder, AdController2.this.adRequest, BeaconType.REDIRECT, AdController2.this.currentScreenMode(), volumeEnabled, position, AdController2.this.volume, clickRecorded, null, null);

                final Uri parsed = Uri.parse(redirect);
                final Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // With this app id the redirect is kept as the SDK's pending task, and a
                // main-thread task notifies the click and then clears the pending task.
                if (AdSdk.getInstance().config.appId.equals("YOUR_APP_ID")) {
                    AdSdk.getInstance().setPendingTask(new StartActivityTask(AdController2.this.context, intent));
                    AdController2.this.mainHandler.post(new SafeTask() {
                        @Override
                        final void execute() {
                            if (dispatcher != null) {
                                dispatcher.notifyClick();
                            }
                            AdSdk.getInstance().setPendingTask(null);
                        }
                    });
                } else if (AdController2.this.inlineRedirect) {
                    AdSdk.getInstance().openRedirect(slotId, intent);
                    if (dispatcher != null) {
                        dispatcher.notifyClick();
                    }
                } else {
                    AdController2.this.mainHandler.post(new SafeTask() {
                        @Override
                        final void execute() {
                            // REDIRECT_IN_BROWSER opens the redirect URL, BEACON only sends the
                            // redirect beacon, and REDIRECT_TO_APP tries the app URL. Any other
                            // value opens nothing but still notifies the click.
                            final RedirectType redirectType = holder.ad.redirectType;

                            if (redirectType != RedirectType.REDIRECT_IN_BROWSER) {
                                if (redirectType == RedirectType.BEACON) {
                                    AdController2.this.sendRedirectBeacon(position);
                                } else if (redirectType == RedirectType.REDIRECT_TO_APP) {
                                    final String appUrl = holder.ad.appUrl;
                                    if (appUrl != null) {
                                        AdController2.this.sendRedirectBeacon(position);
                                        try {
                                            // The app URL is parsed as an intent: URI, marked
                                            // browsable, and has its component and selector
                                            // cleared, so it is resolved only from its data and
                                            // category. Any failure in parsing or starting it
                                            // falls back to the browser redirect intent.
                                            final Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                            appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            appIntent.setComponent(null);
                                            appIntent.setSelector(null);
                                            AdController2.this.context.startActivity(appIntent);
                                        } catch (Throwable t) {
                                            AdController2.this.startIntent(intent);
                                        }
                                    } else {
                                        AdController2.this.startIntent(intent);
                                    }
                                }
                            } else {
                                AdController2.this.startIntent(intent);
                            }
                            if (dispatcher != null) {
                                dispatcher.notifyClick();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Allowed only from LOADED or ERROR, so a second close reports INVALID_STATE because the state
     * is already CLOSED.
     */
    final void handleClose(final int position) {
        synchronized (this.lock) {
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.ERROR) {
                this.reportError(ErrorCode.INVALID_STATE, position, null);
                return;
            }

            this.state = FiveAdState.CLOSED;
        }

        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onClose()");
            return;
        }

        // Closing requests the resources tied to the impression requirement, with this controller
        // as the listener for download errors.
        this.resourceDownloader.loadAd(holder.ad, this, new ImpressionRequirement());

        this.sendBeacon(BeaconType.CLOSE, position);
        this.sendCustomBeacons(BeaconEvent.CLOSE);

        // The stop event is sent before releaseView removes the player and before the tracker
        // stops, so the tracker sees the stop while still tracking.
        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_STOPPED, position);

        this.releaseView();

        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.notifyClose();
        }

        if (isTracking()) {
            MoatTrackerBridge.runSafely("stop tracking", new MoatTrackerBridge.MoatAction() {
                @Override
                public final void run() throws WrappedException {
                    AdController2.this.moatTracker.stopTracking();
                }
            });
        }

        // Deactivating the holder is the last step, after every beacon that reads the loaded ad
        // has been sent.
        holder.deactivate();
    }

    /**
     * Notifies the listener, then sends the tracker's start event. With Impression tracking start
     * and no tracker yet, the start event is left to the posted tracking-start task. With
     * Impression start and an existing tracker, nothing more is sent here.
     */
    @Override
    public final void onVideoStart() {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, 0, AdController2.TAG + ": sizedAd is null on onVideoStart()");
            return;
        }

        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.notifyStart();
        }

        if (MoatTrackerBridge.getState() != MoatStateConstants.STARTED) {
            return;
        }

        if (holder.ad.moatSettings == null || holder.ad.moatSettings.config == null) {
            return;
        }

        if (holder.ad.moatSettings.config.trackingStart == Ad.TrackingStart.Impression) {
            if (this.moatTracker == null) {

                mainHandler.post(createTrackingStartTask());
                return;
            }
        } else {
            sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_START, null);
            return;
        }
    }

    /**
     * Requires onSuccess to have built beaconTracker. On each tick the timeline may fire
     * time-based beacons, and quartile events go to the tracker when one exists.
     */
    @Override
    public final void onMovieTimeUpdate(final int position) {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": loadedAd is null on onMovieTimeUpdate()");
            return;
        }

        this.beaconTracker.onTimeUpdate(position);

        if (this.isTracking()) {
            final AdHolder2 holder2 = this.loadedAdRef.get();
            if (holder2 == null) {
                this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": loadedAd is null on sendMoatTimingBeaconsIfNeeded()");
            } else {
                final Ad ad = holder2.ad;
                // The thresholds use integer arithmetic and a strict comparison: with duration
                // 10000 they are 2500, 5000 and 7500, so position 2500 sends nothing and 2501
                // sends the first quartile.
                if (position > ad.duration * 1 / 4 && !this.firstQuartileSent) {
                    this.firstQuartileSent = true;
                    this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_FIRST_QUARTILE, position);
                }
                if (position > ad.duration * 2 / 4 && !this.midPointSent) {
                    this.midPointSent = true;
                    this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_MID_POINT, position);
                }
                if (position > ad.duration * 3 / 4 && !this.thirdQuartileSent) {
                    this.thirdQuartileSent = true;
                    this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_THIRD_QUARTILE, position);
                }
            }
        }

        // Clamps the time passed to the layouts so they never see a position past the end;
        // position 10040 with duration 10000 gives 10000.
        final int min = Math.min(position, holder.ad.duration);

        if (this.adLayout != null) {
            this.adLayout.onTimeUpdate(min, holder.ad.duration);
        }

        if (this.fullScreenView != null) {
            this.fullScreenView.onTimeUpdate(min, holder.ad.duration);
        }
    }


    /*
     * Called when playback reaches the view-through point.
     */
    @Override
    public void onViewThrough(int position) {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        // The timeline is told of the view-through before the one-time beacons, on every call.
        this.beaconTracker.onViewThrough(position);

        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            this.sendBeacon(BeaconType.VIEW_THROUGH, position);
            this.sendCustomBeacons(BeaconEvent.VT_100);
        }

        // Under a null, NONE or VIEW_THROUGH policy the ad is kept in the cache for good at
        // view-through, and the beacon sender is refreshed.
        if (holder.ad.viewThroughPolicy == null || holder.ad.viewThroughPolicy == ViewThroughPolicy.NONE || holder.ad.viewThroughPolicy == ViewThroughPolicy.VIEW_THROUGH) {
            this.adStore.keepAdForever(holder.ad.adId);
            this.beaconSender.refresh();
        }

        if (this.isFullScreen() && (fullScreenView != null)) {
            this.fullScreenView.showCurrentAction();
        }

        final AdEventDispatcher dispatcher = this.listenerRef.get();
        if (dispatcher != null) {
            dispatcher.notifyViewThrough();
        }

        final Ad.AdCreative adConfig = this.getAdConfig();
        // The replay mode comes from this slot's creative; with no creative or no replay block it
        // is NONE and playback is not restarted.
        final Ad.AdCreative.ReplayMode action = (adConfig == null || adConfig.replay == null) ? Ad.AdCreative.ReplayMode.NONE : adConfig.replay.mode;
        switch (action) {
            default:
                break;
            case REPLAY_WITH_BEACON:
                this.handleReplay(position, true);
                break;
            case REPLAY_WITHOUT_BEACON:
                this.handleReplay(position, false);
                break;
        }

        // The complete event and completion downloads run after any automatic replay has been
        // started.
        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_COMPLETE, null);
        this.resourceDownloader.loadAd(holder.ad, this, new CompletionRequirement());
    }

    /**
     * Requests every custom beacon URL registered for the event, in list order; with no ad loaded
     * nothing is sent.
     */
    private void sendCustomBeacons(final BeaconEvent event) {
        final AdHolder2 adHolder2 = this.loadedAdRef.get();
        if (adHolder2 == null) {
            return;
        }

        BeaconSpec beacon;
        String url;
        for (int i = 0; i < this.beacons.size(); ++i) {
            beacon = this.beacons.get(i);
            if (beacon.event == event) {
                url = beacon.url;
                // events outside immediateBeaconTypes send each URL at most once
                if (!this.immediateBeaconTypes.contains(event)) {
                    if (!this.sentBeacons.containsKey(event)) {
                        this.sentBeacons.put(event, new HashSet<String>());
                    }
                    // Set.add returns false for a URL already sent for this event, which skips it;
                    // two specs of one non-immediate event with the same URL therefore send once.
                    if (!this.sentBeacons.get(event).add(url)) {
                        continue;
                    }
                }
                this.beaconSender.requestUrl(url);
            }
        }
    }

    /**
     * Every beacon carries the loaded ad, the request id, the sound flag, the peak volume and the
     * screen mode at the moment of the call.
     */
    final void sendBeacon(final BeaconType type, final long position, @Nullable final BeaconLink condition, @Nullable final Map<String, String> map) {
        this.beaconSender.sendBeacon(this.loadedAdRef.get(), this.adRequest, this.soundEnabled.get(), position, this.volume, type, this.currentScreenMode(), condition, map);
    }

    /**
     * Makes one timeline request per beacon link of the ad. When a link fires, the typed beacon of
     * its group is sent, if the group exists, and every spec URL of that link is requested, with
     * no deduplication through sentBeacons.
     */
    private List<BeaconRequest> buildBeacons(@NonNull final AdHolder2 adHolder2) {
        final ArrayList<BeaconRequest> list = new ArrayList<BeaconRequest>();
        for (final BeaconLink condition : adHolder2.ad.getBeaconLinks()) {
            list.add(new BeaconRequest(this.logger, condition, new BeaconRequest.BeaconCallback() {
                @Override
                public final void onBeacon(final long position, @NonNull final BeaconLink condition) {
                    final AdHolder2 adHolder2 = AdController2.this.loadedAdRef.get();
                    if (adHolder2 == null) {
                        AdController2.this.reportError(ErrorCode.ASSERTION_ERROR, (int) position, AdController2.TAG + ": loadedAd is null on sendPlayTimeBeacons()");
                        return;
                    }
                    final BeaconGroup timedBeacon = adHolder2.ad.getGroup(condition);
                    if (timedBeacon != null) {
                        AdController2.this.sendBeacon(timedBeacon.type, position, condition, null);
                    }
                    final Iterator<BeaconSpec> iterator = adHolder2.ad.getSpecs(condition).iterator();
                    while (iterator.hasNext()) {
                        AdController2.this.beaconSender.requestUrl(iterator.next().url);
                    }
                }
            }, adHolder2.ad.adId));
        }
        return list;
    }

    /**
     * With withBeacon the REPLAY beacon and REWIND custom beacons are sent; either way the tracker
     * gets a playing event at position 0, the player is reset and the listener gets notifyReplay.
     */
    private void handleReplay(final int position, final boolean withBeacon) {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onReplay()");
            return;
        }

        if (withBeacon) {
            this.sendBeacon(BeaconType.REPLAY, position);
            this.sendCustomBeacons(BeaconEvent.REWIND);
        }

        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_PLAYING, 0);

        final AdViewBase2 adViewBase2 = this.playerRef.get();
        if (adViewBase2 != null) {
            adViewBase2.reset();
        }

        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.notifyReplay();
        }
    }

    private void startIntent(final Intent intent) {
        this.context.startActivity(intent);
    }

    private void sendRedirectBeacon(final int position) {
        if (this.loadedAdRef.get() == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on sendRedirectBeacon()");
            return;
        }
        this.sendBeacon(BeaconType.REDIRECT, position);
    }

    /**
     * Boxes the position so that it shares the Integer overload, in which null means an event
     * without a position.
     */
    private void sendMoatEvent(final MoatTrackerBridge.MoatEventTypeWrapper eventType, final int position) {
        this.sendMoatEvent(eventType, Integer.valueOf(position));
    }

    /**
     * Tracker events are dispatched only on the main looper; from any other thread the call
     * reposts itself to the main handler, where the tracker is checked again. Errors from the
     * tracker are dropped.
     */
    private void sendMoatEvent(final MoatTrackerBridge.MoatEventTypeWrapper eventType, final Integer position) {
        if (this.moatTracker == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final MoatTrackerBridge.MoatAdEventWrapper eventInfo = (position != null) ? new MoatTrackerBridge.MoatAdEventWrapper(eventType, position) : new MoatTrackerBridge.MoatAdEventWrapper(eventType);
                this.moatTracker.dispatchEvent(eventInfo);
            } catch (WrappedException e) {
            }
            return;
        }

        this.mainHandler.post(new SafeTask() {
            @Override
            final void execute() {
                sendMoatEvent(eventType, position);
            }
        });
    }

    private void sendBeacon(final BeaconType type, final long position) {
        this.sendBeacon(type, position, null, null);
    }

    /**
     * Reports at the player's current position, or at 0 when no player is attached.
     */
    private void reportErrorMessage(final ErrorCode errorType, @Nullable final String message) {
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        this.reportError(errorType, (adViewBase2 != null) ? adViewBase2.getCurrentPosition() : 0, message);
    }

    /**
     * Needs an attached player, a loaded ad, a creative and a full-screen block; otherwise it
     * returns without effect. The full-screen block is expected to hold both portrait and
     * landscape entries, because both are read.
     */
    private void enterFullScreen(final int position) {
        final AdViewBase2 player = this.playerRef.get();
        final AdHolder2 loadedAd = this.loadedAdRef.get();
        if (player == null || loadedAd == null) {
           return;
        }

        final Ad.AdCreative adConfig = this.getAdConfig();
        if (adConfig == null) {
            return;
        }

        if (adConfig.fullScreen == null) {
            return;
        }

        // The HTML callback is built only if the content or alternate content of either
        // orientation's custom layout holds HTML; the layout click listener is always built.
        HtmlAd.Callback callback = ((adConfig.fullScreen.portrait.customLayout != null && HtmlChecker.containsHtml(adConfig.fullScreen.portrait.customLayout.content)) || (adConfig.fullScreen.portrait.customLayout != null && adConfig.fullScreen.portrait.customLayout.alternateContent != null && HtmlChecker.containsHtml(adConfig.fullScreen.portrait.customLayout.alternateContent)) || (adConfig.fullScreen.landscape.customLayout != null && HtmlChecker.containsHtml(adConfig.fullScreen.landscape.customLayout.content)) || (adConfig.fullScreen.landscape.customLayout != null && adConfig.fullScreen.landscape.customLayout.alternateContent != null && HtmlChecker.containsHtml(adConfig.fullScreen.landscape.customLayout.alternateContent))) ? this.createHtmlCallback(player) : null;
        this.showFullScreen(position, player, loadedAd, adConfig, callback, this.createLayoutClickListener(player, adConfig));
    }

    /**
     * The HTML macros of a custom layout, inline or full screen, act on this controller.
     */
    final HtmlAd.Callback createHtmlCallback(final AdViewBase2 player) {
        return new HtmlAd.Callback() {
            @Override
            public final void onClick() {
                AdController2.this.handleDefaultClick();
            }

            @Override
            public final void onAnswer(int choice) {
                AdController2.this.handleQuestionnaireAnswer(player.getCurrentPosition(), choice);
            }

            @Override
            public final void onError(Throwable t) {
                // Reports at the current player position, or 0 when the player was already
                // released, with the throwable's stack trace as the message.
                int currentPosition = 0;
                if (AdController2.this.playerRef.get() != null) {
                    currentPosition = AdController2.this.playerRef.get().getCurrentPosition();
                }

                AdController2.this.reportError(ErrorCode.HTML_CONTENT_ERROR, currentPosition, Log.getStackTraceString(t));
            }

            @Override
            public final void onClose() {
                AdController2.this.closeAd();
            }
        };
    }

    /**
     * A tap on a hit area of a custom layout, inline or full screen, does the area's action.
     */
    final CustomLayoutView.OnLayoutClickListener createLayoutClickListener(final AdViewBase2 player, final Ad.AdCreative adConfig) {
        CustomLayoutView.OnLayoutClickListener listener = new CustomLayoutView.OnLayoutClickListener() {
            @Override
            public final void onLayoutClick(final HitArea hitArea, final int actionPosition) {
                // The creative captured at creation decides the redirect setting, so a listener
                // keeps the config it was built with.
                final LayoutAction action = hitArea.action;
                LayoutActionType type = action.type;
                switch (type) {
                    case NONE:
                        break;
                    case PAUSE_RESUME:
                        if (player.isPaused()) {
                            AdController2.this.resumePlayback();
                            break;
                        }
                        AdController2.this.pausePlayback();
                        break;
                    case REDIRECT:
                        // REDIRECT works only in full screen. It takes clickRedirect from the
                        // custom layout of the current orientation, else from its default layout,
                        // else false. In the inline layout it does nothing.
                        if (AdController2.this.fullScreenView != null) {
                            boolean redirect = false;
                            if (AdController2.this.fullScreenView.isLandscape()) {
                                if (adConfig.fullScreen.landscape.customLayout != null) {
                                    redirect = adConfig.fullScreen.landscape.customLayout.clickRedirect;
                                } else if (adConfig.fullScreen.landscape.defaultLayout != null) {
                                    redirect = adConfig.fullScreen.landscape.defaultLayout.clickRedirect;
                                }
                            } else if (adConfig.fullScreen.portrait.customLayout != null) {
                                redirect = adConfig.fullScreen.portrait.customLayout.clickRedirect;
                            } else if (adConfig.fullScreen.portrait.defaultLayout != null) {
                                redirect = adConfig.fullScreen.portrait.defaultLayout.clickRedirect;
                            }
                            AdController2.this.fullScreenView.handleClick(redirect);
                        }
                        break;
                    case PLAY_IN_FULLSCREEN:
                        AdController2.this.requestFullScreen(actionPosition);
                        break;
                    case TOGGLE_SOUND:
                        // Goes through setSoundEnabled, so the toggle is also stored in the cached
                        // delivery config.
                        AdController2.this.setSoundEnabled(!AdController2.this.soundEnabled.get());
                        break;
                    case REPLAY:
                        if (AdController2.this.fullScreenView != null) {
                            AdController2.this.fullScreenView.replay();
                            break;
                        }
                        break;
                    case CLOSE:
                        // In full screen the full-screen controller closes the ad; inline the
                        // close runs directly at the hit area's position.
                        if (AdController2.this.fullScreenView != null) {
                            AdController2.this.fullScreenView.closeAd();
                            break;
                        }
                        AdController2.this.handleClose(actionPosition);
                        break;
                    case OPEN_URL:
                        if (action.url != null) {
                            AdController2.this.openUrl(actionPosition, action.url);
                            break;
                        }
                        break;
                }
            }
        };
        return listener;
    }

    /**
     * fullScreenView is set before the beacon, so the ENTER_FULL_SCREEN beacon already reports
     * FULL_SCREEN mode.
     */
    private void showFullScreen(final int position, final AdViewBase2 player, final AdHolder2 loadedAd, final Ad.AdCreative adConfig,
            @Nullable final HtmlAd.Callback callback, final CustomLayoutView.OnLayoutClickListener listener) {
        this.fullScreenView = new FullScreenAdController(this.context, this.assetCache, player, this, loadedAd, adConfig.fullScreen, this.overlay, callback, listener);
        this.fullScreenView.show();

        this.sendBeacon(BeaconType.ENTER_FULL_SCREEN, position);
        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_ENTER_FULLSCREEN, position);
    }

    final BeaconMode currentScreenMode() {
        if (this.isFullScreen()) {
            return BeaconMode.FULL_SCREEN;
        }
        return BeaconMode.NORMAL;
    }

    private void releaseView() {
        // getAndSet hands the player to one caller only, so a close and a posted error release
        // cannot both stop the same player.
        final AdViewBase2 player = this.playerRef.getAndSet(null);
        if (player != null) {
            player.stop();
        }

        ViewGroup viewGroup = null;
        if (this.adLayout != null) {
            // The parent is captured before removal so that it can be asked to lay out again once
            // the custom layout is gone.
            viewGroup = (ViewGroup) this.adLayout.getParent();
        }

        ViewUtil2.removeFromParent(this.adLayout);
        if (viewGroup != null) {
            viewGroup.requestLayout();
        }
    }

    @Nullable
    private Ad.AdCreative getAdConfig() {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            return null;
        }

        return Ad.getCreative(holder.ad, this.slotId);
    }

    private boolean isFullScreen() {
        return this.fullScreenView != null;
    }

    private boolean isTracking() {
        return this.moatTracker != null;
    }

    /**
     * Captures the loaded holder when it is created. The callers shown create it only after
     * confirming an ad is loaded. Expected to run on the main thread, through the player's texture
     * view or the main handler.
     */
    private Runnable createTrackingStartTask() {
        final AdHolder2 holder = this.loadedAdRef.get();
        return new SafeTask() {
            @Override
            final void execute() {
                // Each missing piece (settings, config, player, movie player) ends the task
                // quietly, with no tracker created.
                if (holder.ad == null || holder.ad.moatSettings == null) {
                    return;
                }
                if (holder.ad.moatSettings.config == null) {
                    return;
                }

                final AdViewBase2 adViewBase2 = AdController2.this.playerRef.get();
                if (adViewBase2 == null) {
                    return;
                }

                if (adViewBase2.getMoviePlayer() == null) {
                    return;
                }

                final Ad.MoatConfig config = holder.ad.moatSettings.config;
                try {
                    final MoatTrackerBridge.MoatFactoryWrapper factory = MoatTrackerBridge.MoatFactoryWrapper.create();
                    final MoatTrackerBridge.MoatVideoTrackerPlugin trackerConfig = new MoatTrackerBridge.MoatVideoTrackerPlugin(config.partnerCode);
                    AdController2.this.moatTracker = factory.createTracker(trackerConfig);

                    final Map<String, String> map = new HashMap<String, String>();
                    for (final Ad.MoatParameter parameter : config.parameters) {
                        map.put(this.expandMacros(parameter.key), this.expandMacros(parameter.value));
                    }

                    // Prefers the player's own duration when it is positive: ad duration 15000 and
                    // player duration 14980 give 14980; a player reporting 0 leaves 15000.
                    Integer duration = holder.ad.duration;
                    if (adViewBase2.getDuration() > 0) {
                        duration = adViewBase2.getDuration();
                    }

                    AdController2.this.moatTracker.trackVideoAd(map, duration, adViewBase2);
                    // For Impression start, onVideoStart left AD_EVT_START to this task.
                    if (config.trackingStart == Ad.TrackingStart.Impression) {
                        AdController2.this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_START, null);
                    }
                } catch (WrappedException ignored) {
                }

            }

            // Returns the text unchanged when it has no macro opener. Otherwise it replaces four
            // fixed macros using the ad that is loaded at run time; "c={{CAMPAIGN_ID}}" with
            // campaign id 12 becomes "c=12", and unknown macros stay as written.
            private String expandMacros(final String text) {
                if (!text.contains("{{")) {
                    return text;
                }

                final AdHolder2 loaded = loadedAdRef.get();

                return text.replace("{{CAMPAIGN_ID}}", Integer.toString(loaded.ad.adId.campaignId)).replace("{{CREATIVE_ID}}", Integer.toString(loaded.ad.adId.creativeId)).replace("{{APP_ID}}", AdSdk.getInstance().config.appId).replace("{{SLOT_ID}}", AdController2.this.slotId);
            }
        };
    }

    @Nullable
    final AdHolder2 getLoadedAd() {
        return this.loadedAdRef.get();
    }

    /**
     * Sends the answer as a QUESTIONNAIRE beacon with the choice in "ch"; choice 2 gives ch=2.
     */
    final void handleQuestionnaireAnswer(final int position, final int choice) {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onAnswer()");
            return;
        }

        final HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("ch", String.valueOf(choice));

        this.sendBeacon(BeaconType.QUESTIONNAIRE, position, null, extras);
    }

    @Override
    public final void onError(final int position, final AdException exception) {
        this.reportError(exception.errorCode, position, AdController2.TAG + ": exc=" + exception);
    }

    /**
     * Sends the OPEN_URL beacon with the target in "to" before starting the view intent.
     * FLAG_ACTIVITY_NEW_TASK is what Android requires to start an activity from a context that is
     * not an activity.
     */
    final void openUrl(final int position, final String url) {

        final HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("to", url);
        this.sendBeacon(BeaconType.OPEN_URL, position, null, extras);

        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startIntent(intent);
    }


    /**
     * Requires a built beaconTracker. The volume kept is the maximum seen: reports of 0.4, 0.9 and
     * 0.2 leave 0.9.
     */
    @Override
    public final void onProgress(final long position, final double volume) {
        this.volume = Math.max(this.volume, volume);
        this.beaconTracker.onProgress(position, volume);
        // No progress comes while the movie does not play, so the inline layout's conditions on
        // the pause and sound state are re-evaluated on this tick.
        final AdViewBase2 player = this.playerRef.get();
        if (this.adLayout != null && player != null && !player.isPlaying()) {
            this.adLayout.layoutElements(player.getCurrentPosition(), this.adLayout.getWidth(), this.adLayout.getHeight());
        }
    }

    final void setListener(final AdEventDispatcher adEventDispatcher) {
        this.listenerRef.set(adEventDispatcher);
    }

    /**
     * Reports the error first, then tells the cache about the resource so the cache can act on it.
     */
    @Override
    public final void onInaccessibleResourceFound(final Ad ad, final CachedFile resource, final ErrorCode errorType) {
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        this.reportError(errorType, (adViewBase2 != null) ? adViewBase2.getCurrentPosition() : 0, "onInaccessibleResourceFound");

        this.adStore.onInaccessibleResourceFound(ad, resource, errorType);
    }

    @Override
    public final void onError(final ErrorCode errorType) {
        this.reportError(errorType, 0, null);
    }

    /**
     * Stores the choice in the cached delivery config under the lock, creating a config when none
     * is cached, then applies it to the player and tracker.
     */
    final void setSoundEnabled(final boolean enabled) {
        synchronized (this.lock) {
            DeliveryConfig settings = this.adStore.getAdConfig();
            if (settings == null) {
                settings = new DeliveryConfig();
            }

            settings.soundEnabled = (enabled ? Ad.SoundSetting.ENABLED : Ad.SoundSetting.DISABLED);

            this.adStore.setAdConfig(settings);
        }
        this.applySoundEnabled(enabled);
    }

    /**
     * Turns the cache's load result into controller state: on success it stores the ad, builds the
     * beacon timeline, starts downloads, tells the caller's listener and then moves to LOADED.
     */
    private class AdResultConverterCallback implements LoadListener {
        private final AdListener callback;
        private final boolean withAdCheck;

        AdResultConverterCallback(final boolean withAdCheck, final AdListener callback) {
            this.withAdCheck = withAdCheck;
            this.callback = callback;
        }

        @Override
        public final void onError(final ErrorCode errorType) {
            AdController2.this.reportError(errorType, 0, null);
        }

        @Override
        public final void onSuccess(@NonNull final AdHolder2 adHolder2) {
            // Stored first, because the timeline callbacks and beacon methods below read the
            // loaded ad from this reference.
            AdController2.this.loadedAdRef.set(adHolder2);

            final ArrayList<BeaconRequest> list = new ArrayList<BeaconRequest>();

            list.add(new BeaconRequest(AdController2.this.logger, adHolder2.ad.impressionSpec.link, new BeaconRequest.BeaconCallback() {
                @Override
                public final void onBeacon(final long position, @NonNull final BeaconLink condition) {
                    synchronized (AdController2.this.lock) {
                        // The impression fires only in LOADED; an impression after a close or an
                        // error reports INVALID_STATE instead.
                        if (AdController2.this.state != FiveAdState.LOADED) {
                            AdController2.this.reportError(ErrorCode.INVALID_STATE, 0, null);
                            return;
                        }
                    }
                    final AdHolder2 holder = AdController2.this.loadedAdRef.get();
                    if (holder == null) {
                        AdController2.this.reportError(ErrorCode.ASSERTION_ERROR, 0, AdController2.TAG + ": sizedAd is null on onImpression()");
                        return;
                    }
                    holder.setTimestamp(System.currentTimeMillis());

                    AdController2.this.sendBeacon(BeaconType.IMPRESSION, position, holder.ad.impressionSpec.link, null);
                    AdController2.this.sendCustomBeacons(BeaconEvent.IMPRESSION);
                    // UNTIL_IMPRESSION removes the ad from the cache at impression; otherwise a
                    // START view-through policy keeps it for good.
                    if (holder.ad.playbackPolicy == PlaybackPolicy.UNTIL_IMPRESSION) {
                        AdController2.this.adStore.removeAd(holder.ad.adId);
                    } else if (holder.ad.viewThroughPolicy == ViewThroughPolicy.START) {
                        AdController2.this.adStore.keepAdForever(holder.ad.adId);
                    }
                    AdController2.this.beaconSender.refresh();
                    if (holder.ad.creativeType == CreativeType.IMAGE) {
                        final AdEventDispatcher adEventDispatcher = AdController2.this.listenerRef.get();
                        if (adEventDispatcher != null) {
                            adEventDispatcher.notifyImpressionImage();
                        }
                    }
                }
            }, adHolder2.ad.adId));

            // Viewable impression sends the VIMP beacon with its link and VIEWABLE_IMPRESSION
            // custom beacons, then refreshes the sender, with no state check.
            list.add(new BeaconRequest(AdController2.this.logger, adHolder2.ad.viewableSpec.link, new BeaconRequest.BeaconCallback() {
                @Override
                public final void onBeacon(final long position, @NonNull final BeaconLink condition) {
                    final AdHolder2 holder = AdController2.this.loadedAdRef.get();
                    if (holder == null) {
                        AdController2.this.reportError(ErrorCode.ASSERTION_ERROR, (int) position, AdController2.TAG + ": sizedAd is null on onResume()");
                        return;
                    }

                    AdController2.this.sendBeacon(BeaconType.VIMP, position, holder.ad.viewableSpec.link, null);
                    AdController2.this.sendCustomBeacons(BeaconEvent.VIEWABLE_IMPRESSION);
                    AdController2.this.beaconSender.refresh();
                }
            }, adHolder2.ad.adId));

            list.addAll(AdController2.this.buildBeacons(adHolder2));
            AdController2.this.beaconTracker = new BeaconTimeline(list);

            AdController2.this.resourceDownloader.loadAd(adHolder2.ad, AdController2.this, new LoadRequirement());
            // The caller's onAdLoaded runs before the state turns LOADED and before the event
            // beacons are added.
            this.callback.onAdLoaded(adHolder2);

            if (adHolder2.ad.eventBeacons != null) {
                AdController2.this.beacons.addAll(adHolder2.ad.eventBeacons);
            }

            synchronized (AdController2.this.lock) {
                // If an error arrived during loading, the state is no longer LOADING, so
                // INVALID_STATE is reported and no LOAD beacon or notifyLoaded follows.
                if (AdController2.this.state != FiveAdState.LOADING) {
                    AdController2.this.reportError(ErrorCode.INVALID_STATE, 0, null);
                    return;
                }

                AdController2.this.state = FiveAdState.LOADED;
            }

            final HashMap<String, String> extras = new HashMap<String, String>();
            if (withAdCheck) {
                // "laa" is set to "1" only for loads made with the ad check.
                extras.put("laa", "1");
            }
            AdController2.this.sendBeacon(BeaconType.LOAD, 0L, null, extras);
            AdController2.this.sendCustomBeacons(BeaconEvent.LOADED);

            final AdEventDispatcher adEventDispatcher = AdController2.this.listenerRef.get();
            if (adEventDispatcher != null) {
                adEventDispatcher.notifyLoaded();
            }
        }
    }

    /**
     * The result callback is built before beginLoad, but the cache is only asked when beginLoad
     * succeeds. withAdCheck chooses checkAndShowAd, which also gets the beacon sender.
     */
    final void load(final boolean withAdCheck, final AdListener adRequestCallback) {
        final LoadListener resultCallback = new AdResultConverterCallback(withAdCheck, adRequestCallback);

        if (!this.beginLoad()) {
            return;
        }
        if (withAdCheck) {
           adStore.checkAndShowAd(this.beaconSender, this.adRequest, resultCallback);
        } else {
           adStore.requestAd(this.adRequest, resultCallback);
        }
    }

    @NonNull
    final CreativeType getCreativeType() {
        final AdHolder2 holder2 = this.getLoadedAd();
        if (holder2 != null) {
            return holder2.ad.creativeType;
        }
        return CreativeType.NOT_LOADED;
    }

    /**
     * The flag is stored before the player is touched, so beacons sent meanwhile already carry the
     * new value. The tracker gets volume ONE or ZERO.
     */
    final void applySoundEnabled(final boolean enabled) {
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        this.soundEnabled.set(enabled);
        if (adViewBase2 != null) {
            adViewBase2.setSoundEnabled(enabled);
        }
        if (this.isTracking()) {
            final Double playerVolume = enabled ? MoatTrackerBridge.MoatAdEventWrapper.ONE : MoatTrackerBridge.MoatAdEventWrapper.ZERO;
            MoatTrackerBridge.runSafely("sound toggle to: ".concat(String.valueOf(playerVolume)), new MoatTrackerBridge.MoatAction() {
                @Override
                public final void run() throws WrappedException {
                    AdController2.this.moatTracker.setPlayerVolume(playerVolume);
                }
            });
        }
    }

    public final FiveAdState getState() {
        synchronized (this.lock) {
            return this.state;
        }
    }

    /**
     * Requires a built beaconTracker; the timeline is paused before the loaded-ad check, so it
     * pauses even when the check then fails.
     */
    @Override
    public final void onPause(final int position) {
        this.beaconTracker.pause();
        if (this.loadedAdRef.get() == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onPause()");
            return;
        }
        this.sendBeacon(BeaconType.PAUSE, position);
        this.sendCustomBeacons(BeaconEvent.PAUSE);
        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_PAUSED, position);
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.notifyPause();
        }
    }

    /**
     * Commands the player; the PAUSE beacon is sent later, when the player calls back onPause.
     */
    final void pausePlayback() {
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        if (adViewBase2 != null) {
            adViewBase2.setPaused(true);
        }
    }

    @Override
    public final void onResume(final int position) {
        if (this.loadedAdRef.get() == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, position, AdController2.TAG + ": sizedAd is null on onResume()");
            return;
        }
        this.sendBeacon(BeaconType.RESUME, position);
        this.sendCustomBeacons(BeaconEvent.RESUME);
        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_PLAYING, position);
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.notifyResume();
        }
    }

    /**
     * Commands the player; the RESUME beacon is sent when the player calls back onResume.
     */
    final void resumePlayback() {
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        if (adViewBase2 != null) {
            adViewBase2.setPaused(false);
        }
    }

    /**
     * In full screen the full screen closes first: it restores the close setup and the orientation,
     * then closes the ad.
     */
    final void closeAd() {
        if (this.fullScreenView != null) {
            this.fullScreenView.closeAd();
            return;
        }
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        this.handleClose((adViewBase2 != null) ? adViewBase2.getCurrentPosition() : 0);
    }

    /**
     * Pauses the beacon timeline like a pause; STALLED is sent only when an ad is loaded.
     */
    @Override
    public final void onStall(final int position) {
        this.beaconTracker.pause();
        if (this.getLoadedAd() != null) {
            this.sendBeacon(BeaconType.STALLED, position);
            final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
            if (adEventDispatcher != null) {
                adEventDispatcher.notifyStall();
            }
        }
    }

    /**
     * Only sends RECOVERED and notifies the listener; the timeline is not touched here.
     */
    @Override
    public final void onRecover(final int position) {
        if (this.getLoadedAd() != null) {
            this.sendBeacon(BeaconType.RECOVERED, position);
            final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
            if (adEventDispatcher != null) {
                adEventDispatcher.notifyRecover();
            }
        }
    }


    /**
     * A shared error is reported once per distinct value: error A reports, a second onReady with A
     * does not, A cleared then set again reports again.
     */
    @Override
    public final void onReady() {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            this.reportErrorMessage(ErrorCode.ASSERTION_ERROR, AdController2.TAG + ": sizedAd is null on onUpdate()");
            return;
        }

        final ErrorCode error = this.errorRef.get();
        if (error != null && this.lastError != error) {
            this.reportErrorMessage(error, null);
        }
        this.lastError = error;

        // For movies cached partially by the player, each ready callback requests the resources of
        // the viewable requirement.
        if (holder.ad.creativeType == CreativeType.MOVIE && holder.ad.cachePolicy == CachePolicy.PARTIAL_CACHE_PLAYER) {
            this.resourceDownloader.loadAd(holder.ad, this, new ViewableRequirement());
        }
    }

    /**
     * Ignored while already in full screen, so repeated taps open only one full-screen controller.
     */
    final void requestFullScreen(final int position) {
        if (this.fullScreenView == null) {
            this.enterFullScreen(position);
        }
    }

    final String getAdUrl() {
        final AdHolder2 holder = this.loadedAdRef.get();
        if (holder == null) {
            return null;
        }

        return holder.ad.adUrl;
    }

    /**
     * Clears fullScreenView at once, so the EXIT_FULL_SCREEN beacon reports NORMAL mode.
     * Reattaching the player and onReady run later on the main thread.
     */
    final void exitFullScreen(final int position) {
        final AdViewBase2 player = this.playerRef.get();
        if (this.loadedAdRef.get() == null || player == null) {
            return;
        }
        this.mainHandler.post(new SafeTask() {
            @Override
            final void execute() {
                AdController2.this.attachPlayer(player);
                // onReady is posted from inside the reattach task, so it runs only after
                // attachPlayer has finished.
                AdController2.this.mainHandler.post(new SafeTask() {
                    @Override
                    final void execute() {
                        AdController2.this.onReady();
                    }
                });
            }
        });
        this.fullScreenView = null;
        this.sendBeacon(BeaconType.EXIT_FULL_SCREEN, position);
        this.sendMoatEvent(MoatTrackerBridge.MoatEventTypeWrapper.AD_EVT_EXIT_FULLSCREEN, position);
    }

    final void handleDefaultClick() {
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        this.handleClick((adViewBase2 != null) ? adViewBase2.getCurrentPosition() : 0);
    }

    /**
     * The SEEK beacon carries the position before the seek and the target in "st": at 3000 seeking
     * to 8000 it sends position 3000 with st=8000.
     */
    final void seekTo(final int target) {
        final AdViewBase2 player = this.playerRef.get();
        if (this.loadedAdRef.get() == null || player == null) {
            return;
        }

        final int currentPosition = player.getCurrentPosition();
        player.seekTo(target);

        final HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("st", String.valueOf(target));
        this.sendBeacon(BeaconType.SEEK, currentPosition, null, extras);
    }

    /**
     * Returns true whenever the ad is LOADED and a player is attached, even if enterFullScreen
     * then returns because the creative has no full-screen block.
     */
    final boolean show() {
        if (this.getState() != FiveAdState.LOADED) {
            return false;
        }
        final AdViewBase2 adViewBase2 = this.playerRef.get();
        if (adViewBase2 != null) {
            this.enterFullScreen(adViewBase2.getCurrentPosition());
            return true;
        }
        return false;
    }

    /**
     * Starts the stored intent with the stored context when run; the click path keeps one as the
     * SDK's pending task.
     */
    static final class StartActivityTask extends SafeTask {
        private final Context context;
        private final Intent intent;

        StartActivityTask(final Context context, final Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        final void execute() {
            this.context.startActivity(this.intent);
        }
    }
}
