/*
 * Builds and wires together the ad SDK's components for one context and config. The constructor
 * first creates shared pieces: logger, random source, config holders, load-time store, device and
 * network helpers, one thread pool and three task queues. It then passes these same objects into
 * the selector, storage, fetcher, cache, loader and web bridge. The media config, user config and
 * last error live in AtomicReferences that are shared between the cache, the loader and the
 * connectivity receiver. The receiver clears queued network work and restarts a load after a
 * network error once a connection returns.
 */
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

class AdSessionManager {
    /**
     * Built as an AdSelector; the same instance is passed to both the cache and the loader.
     */
    @VisibleForTesting
    final AdLoadChecker adLoadChecker;

    @VisibleForTesting
    final ResourceFetcher resourceFetcher;
    final AssetCache assetCache;

    final DownloadErrorHandler downloadErrorHandler;

    private final StaleFileRemover staleFileRemover;

    private final PreloadChecker preloadChecker;

    final FiveAdConfig config;

    final Context context;

    final AdLogger logger;

    final ScreenInfoProvider networkChecker;
    final DeviceInfo deviceInfo;

    final WebViewBridge webViewBridge;

    final AdRequester adRequester;

    final AdApiClient apiClient;

    /**
     * Starts empty; the cache, loader and web bridge receive this same reference, so a value
     * stored by one is seen by the others.
     */
    final AtomicReference<MediaConfig> mediaConfig;

    /**
     * Starts empty and is shared by the cache and the loader only.
     */
    final AtomicReference<DeliveryConfig> userConfig;

    private final AdLoadTimeStore loadTimeStore;

    final AdCache adCache;

    final ResourceScheduler resourceScheduler;

    private final AdParser adParser;

    private final KeyedLockPool lockPool;

    private final TaskQueue saveQueue;
    private final TaskQueue requestQueue;
    private final TaskQueue urlQueue;

    private final Random random;

    private static final String TAG = "com.elvovia.ad.am";
    boolean receiverRegistered = false;
    final IntentFilter connectivityFilter;
    final BroadcastReceiver connectivityReceiver;
    final ThreadPool threadPool;
    /**
     * Starts null; the loader receives it, and the connectivity receiver reads and clears it.
     */
    final AtomicReference<ErrorCode> lastError;
    final AdFileStore fileStorage;

    private AdSessionManager(
            final Context context,
            final FiveAdConfig config,
            AssetCache assetCache,
            BaseUrl baseUrl) {
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On a connectivity change with a network present, pending request and URL tasks are
        // cleared. The last error is cleared and a refresh started only when it maps to the public
        // NETWORK_ERROR, so other errors are not retried here.
        connectivityReceiver =
                new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context ctx, Intent intent) {
                        // Any throwable is caught and passed to ErrorReporter, so a failure here
                        // never escapes to the broadcast system.
                        try {
                            // networkChecker, the queues, lastError and adRequester are read when
                            // a broadcast arrives; they are assigned later in this constructor,
                            // after the receiver object is built.
                            if (networkChecker.isConnected(ctx)) {
                                requestQueue.clear();
                                urlQueue.clear();
                                if (lastError.get() != null
                                        && ErrorCode.toPublicError(lastError.get())
                                                == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                                    // Cleared before the refresh starts, so an error set during
                                    // the refresh is not wiped afterwards.
                                    lastError.set(null);
                                    adRequester.refresh();
                                }
                            }
                        } catch (Throwable tr) {
                            ErrorReporter.reportError(tr);
                        }
                    }
                };

        this.context = context;
        this.config = config;

        this.lastError = new AtomicReference<>(null);

        this.logger = new DefaultAdLogger();
        this.random = new Random();
        this.mediaConfig = new AtomicReference<>(null);
        this.userConfig = new AtomicReference<>(null);
        this.loadTimeStore = new AdLoadTimeStoreImpl(logger);
        this.networkChecker = new ScreenMetrics(context);
        this.deviceInfo = new DeviceInfoImpl(context);
        // One pool backs all three queues and is also passed to the API client and the loader.
        this.threadPool = new ThreadPool();
        // All three queues share one thread pool. The URL queue is built with 3 where the other
        // two use 1.
        this.saveQueue = new TaskQueueImpl(1, this.threadPool);
        this.requestQueue = new TaskQueueImpl(1, this.threadPool);
        this.urlQueue = new TaskQueueImpl(3, this.threadPool);

        this.assetCache = assetCache;

        // LoadPlanner, ListenerRegistry and PlayerRegistry are kept only as locals; they stay
        // reachable through the objects they are passed to.
        LoadPlanner loadPlanner = new LoadPlanner();
        this.preloadChecker = new PreloadChecker(this.assetCache);
        ListenerRegistry listenerRegistry = new ListenerRegistry(this.assetCache);
        PlayerRegistry playerRegistry = new PlayerRegistry();
        this.adLoadChecker =
                new AdSelector(
                        context,
                        this.config,
                        this.random,
                        this.loadTimeStore,
                        this.assetCache,
                        playerRegistry);
        this.adParser = new JsonParser();
        this.fileStorage = new FileAdStorage(context, adParser);
        // Uses the app's package name from the context along with the base URL and config.
        this.apiClient = new AdApiClientImpl(baseUrl, context.getPackageName(), config,
                this.networkChecker, this.threadPool);
        this.lockPool = new KeyedLockPool();
        // Created before the cache it refers to; its adCache field is filled in below once the
        // cache exists, so it holds null until then.
        this.downloadErrorHandler = new DownloadErrorHandler();
        this.resourceFetcher =
                new HttpResourceFetcher(this.fileStorage, lockPool, this.downloadErrorHandler);
        // The scheduler shares the asset cache, planner, fetcher and preload checker, and is
        // itself handed to the cache.
        this.resourceScheduler = new ResourceScheduler(this.assetCache, loadPlanner, this.resourceFetcher, this.preloadChecker);
        this.adCache =
                new DefaultAdCache(
                        this.fileStorage,
                        this.assetCache,
                        listenerRegistry,
                        playerRegistry,
                        this.adLoadChecker,
                        saveQueue,
                        mediaConfig,
                        userConfig,
                        this.loadTimeStore,
                        resourceScheduler,
                        this.random);
        // Closes a cycle: the cache reaches the fetcher through the scheduler, and the fetcher
        // holds this handler, so the link is set after construction rather than through a
        // constructor argument.
        this.downloadErrorHandler.adCache = this.adCache;
        // Built before the loader, which takes it as an argument.
        this.staleFileRemover = new StaleFileRemover(this.fileStorage, listenerRegistry, this.assetCache);
        this.adRequester =
                new AdLoader(
                        this.apiClient,
                        adParser,
                        this.fileStorage,
                        this.adCache,
                        adLoadChecker,
                        this.mediaConfig,
                        this.userConfig,
                        this.loadTimeStore,
                        this.deviceInfo,
                        this.resourceFetcher,
                        requestQueue,
                        urlQueue,
                        this.assetCache,
                        this.staleFileRemover,
                        this.lastError,
                        this.threadPool);
        // Built last of the collaborators because it needs both the loader and the cache.
        this.webViewBridge =
                new WebViewBridge(
                        this.mediaConfig,
                        this.assetCache,
                        context,
                        this.adCache,
                        adRequester,
                        this.apiClient,
                        this.deviceInfo);
        updateTimer = new AdViewUpdateTimer();
    }

    /**
     * Uses a new AssetCache and BaseUrlImpl; the private constructor accepts both, so other
     * instances can be supplied.
     */
    AdSessionManager(Context context, FiveAdConfig config) {
        this(context, config, new AssetCache(), new BaseUrlImpl());
    }

    final AdViewUpdateTimer updateTimer;
}
