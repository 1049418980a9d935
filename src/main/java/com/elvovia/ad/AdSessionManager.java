package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.VisibleForTesting;

import com.elvovia.ad.internal.AdLoadChecker;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdLoadTimeStore;
import com.elvovia.ad.internal.ad.AdLoadTimeStoreImpl;
import com.elvovia.ad.internal.base_url.BaseUrl;
import com.elvovia.ad.internal.base_url.BaseUrlImpl;
import com.elvovia.ad.internal.logger.AdLogger;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.ThreadPool;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Builds and wires the SDK's collaborators. Order matters: each object is constructed only after
 * the ones it takes as arguments.
 */
class AdSessionManager {
    @VisibleForTesting
    final AdLoadChecker adPlayer;

    @VisibleForTesting
    final ResourceFetcher adStore;
    final AssetCache scheduler;

    final DownloadErrorHandler sessionHolder;

    private final StaleFileRemover staleFileRemover;

    private final PreloadChecker viewFactory;

    final FiveAdConfig config;

    final Context context;

    final AdLogger logger;

    final ScreenInfoProvider networkChecker;
    final DeviceInfo deviceInfo;

    final WebViewBridge adDisplay;

    final AdRequester adViewManager;

    final AdApiClient adRequester;

    final AtomicReference<MediaConfig> mediaConfig;

    final AtomicReference<DeliveryConfig> userConfig;

    private final AdLoadTimeStore mutableMetaDataFactory;

    final AdCache adController;

    final ResourceScheduler adDownloader;

    private final AdParser adParser;

    private final KeyedLockPool mutex;

    private final TaskQueue loadTimer;
    private final TaskQueue reloadTimer;
    private final TaskQueue stallTimer;

    private final Random random;

    private static final String TAG = "com.elvovia.ad.am";
    /**
     * Starts false; the receiver is not registered in this constructor.
     */
    boolean receiverRegistered = false;
    final IntentFilter connectivityFilter;
    final BroadcastReceiver connectivityReceiver;
    final ThreadPool threadPool;
    final AtomicReference<ErrorCode> lastError;
    final AdFileStore fileStorage;

    private AdSessionManager(
            final Context context,
            final FiveAdConfig config,
            AssetCache scheduler,
            BaseUrl baseUrl) {
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On a connectivity change with a network present, pending reload and stall tasks are
        // cleared. The last error is cleared and a refresh started only when it maps to the public
        // NETWORK_ERROR, so other errors are not retried here.
        connectivityReceiver =
                new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context ctx, Intent intent) {
                        try {
                            if (networkChecker.isConnected(ctx)) {
                                reloadTimer.clear();
                                stallTimer.clear();
                                if (lastError.get() != null
                                        && ErrorCode.toPublicError(lastError.get())
                                                == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                                    lastError.set(null);
                                    adViewManager.refresh();
                                }
                            }
                        } catch (Throwable tr) {
                            // Any throwable is reported rather than thrown back into the broadcast
                            // dispatch.
                            ErrorReporter.reportError(tr);
                        }
                    }
                };

        this.context = context;
        this.config = config;

        this.lastError = new AtomicReference<>(null);

        this.logger = new DefaultAdLogger();
        this.random = new Random();
        // Both start empty and are shared by reference with the cache and loader; the media config
        // also goes to the web view bridge. An update through one holder is seen by the others.
        this.mediaConfig = new AtomicReference<>(null);
        this.userConfig = new AtomicReference<>(null);
        this.mutableMetaDataFactory = new AdLoadTimeStoreImpl(logger);
        this.networkChecker = new ScreenMetrics(context);
        this.deviceInfo = new DeviceInfoImpl(context);
        this.threadPool = new ThreadPool();
        // All three queues share one thread pool. The stall queue is built with 3 where the other
        // two use 1.
        this.loadTimer = new TaskQueueImpl(1, this.threadPool);
        this.reloadTimer = new TaskQueueImpl(1, this.threadPool);
        this.stallTimer = new TaskQueueImpl(3, this.threadPool);

        this.scheduler = scheduler;

        LoadPlanner requestPlanner = new LoadPlanner();
        this.viewFactory = new PreloadChecker(this.scheduler);
        // One registry instance is shared by the ad cache and the stale file remover, so both see
        // the same entries.
        ListenerRegistry adRepository = new ListenerRegistry(this.scheduler);
        PlayerRegistry sessionTracker = new PlayerRegistry();
        this.adPlayer =
                new AdSelector(
                        context,
                        this.config,
                        this.random,
                        this.mutableMetaDataFactory,
                        this.scheduler,
                        sessionTracker);
        this.adParser = new JsonParser();
        // A single storage instance is shared by the fetcher, ad cache, stale file remover and
        // loader, so all of them work on the same directory.
        this.fileStorage = new FileAdStorage(context, adParser);
        this.adRequester = new AdApiClientImpl(baseUrl, context.getPackageName(), config,
                this.networkChecker, this.threadPool);
        this.mutex = new KeyedLockPool();
        this.sessionHolder = new DownloadErrorHandler();
        this.adStore =
                new HttpResourceFetcher(this.fileStorage, mutex, this.sessionHolder);
        this.adDownloader = new ResourceScheduler(this.scheduler, requestPlanner, this.adStore, this.viewFactory);
        this.adController =
                new DefaultAdCache(
                        this.fileStorage,
                        this.scheduler,
                        adRepository,
                        sessionTracker,
                        this.adPlayer,
                        loadTimer,
                        mediaConfig,
                        userConfig,
                        this.mutableMetaDataFactory,
                        adDownloader,
                        this.random);
        // Set after construction to close a cycle. The handler is needed by the fetcher, which
        // feeds the downloader and the ad cache, and the handler then points back at that cache.
        this.sessionHolder.adController = this.adController;
        this.staleFileRemover = new StaleFileRemover(this.fileStorage, adRepository, this.scheduler);
        this.adViewManager =
                new AdLoader(
                        this.adRequester,
                        adParser,
                        this.fileStorage,
                        this.adController,
                        adPlayer,
                        this.mediaConfig,
                        this.userConfig,
                        this.mutableMetaDataFactory,
                        this.deviceInfo,
                        this.adStore,
                        reloadTimer,
                        stallTimer,
                        this.scheduler,
                        this.staleFileRemover,
                        this.lastError,
                        this.threadPool);
        this.adDisplay =
                new WebViewBridge(
                        this.mediaConfig,
                        this.scheduler,
                        context,
                        this.adController,
                        adViewManager,
                        this.adRequester,
                        this.deviceInfo);
        updateTimer = new AdViewUpdateTimer();
    }

    /**
     * Uses a new AssetCache and the default base URL.
     */
    AdSessionManager(Context context, FiveAdConfig config) {
        this(context, config, new AssetCache(), new BaseUrlImpl());
    }

    final AdViewUpdateTimer updateTimer;
}
