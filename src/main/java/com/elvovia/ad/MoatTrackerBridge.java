/*
 * Drives the Moat analytics library purely through reflection. Each loader resolves a class by
 * name and turns any failure into a WrappedException, so callers see one checked type. start
 * checks the context, API level and library presence, starts analytics with location disabled, and
 * records the outcome in a static state that getState returns. Tracking goes from factory to
 * plugin to custom tracker, which dispatches events built from the enum and event wrappers.
 * runSafely posts such calls to the main looper and reports whatever they throw.
 */
package com.elvovia.ad;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;

// Bridge to the external Moat tracking library.
class MoatTrackerBridge {
    private static final String TAG = "com.elvovia.ad.bs";

    // This class uses reflection so as not to depend on the external library.
    static class MoatAnalyticsHolder {
        private static final String TAG = "com.elvovia.ad.bs$d";
        /**
         * Guards the lazy creation of instance so that concurrent callers of getInstance all get
         * the same holder.
         */
        private static final Object lock = new Object();
        private static MoatAnalyticsHolder instance = null;

        /**
         * Class.forName never returns null. A missing library shows up as a wrapped
         * ClassNotFoundException, and linkage errors are wrapped the same way because Throwable is
         * caught.
         */
        static Class<?> loadAnalyticsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * Calls the library's static getInstance with a null receiver. An exception thrown inside
         * it arrives as InvocationTargetException and is wrapped like a lookup failure.
         */
        static Object fetchInstance() throws WrappedException {
            try {
                return loadAnalyticsClass().getMethod("getInstance").invoke(null);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * The holder has no fields, so the first call only fixes the single instance; later calls
         * return it unchanged.
         */
        static MoatAnalyticsHolder getInstance() throws WrappedException {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MoatAnalyticsHolder();
                }
                return instance;
            }
        }

        // use instance instead
        private MoatAnalyticsHolder() {
        }
    }

    /**
     * Plain flags that createOptions copies onto a fresh library options object; they have no
     * effect until that call.
     */
    static class MoatOptionsWrapper {
        private static final String TAG = "com.elvovia.ad.bs$f";

        /**
         * Defaults to false. start sets it to true before building options, so analytics started
         * by start has location services disabled.
         */
        boolean disableLocation = false;
        final boolean autoTrackGma; // should always be false
        final boolean disableAdId; // should always be false
        boolean loggingEnabled;

        static Class<?> loadOptionsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        MoatOptionsWrapper() {
            autoTrackGma = false;
            disableAdId = false;
            disableLocation = false;
            loggingEnabled = false;
        }

        /**
         * Needs a public no-argument constructor and four public boolean fields with exactly these
         * names. If any one is missing, no options object is returned and the whole call fails
         * with a WrappedException.
         */
        final Object createOptions() throws WrappedException {
            try {
                Object options = loadOptionsClass().getConstructor().newInstance();
                options.getClass().getField("autoTrackGMAInterstitials").setBoolean(options, autoTrackGma);
                options.getClass().getField("disableAdIdCollection").setBoolean(options, disableAdId);
                options.getClass().getField("disableLocationServices").setBoolean(options, disableLocation);
                options.getClass().getField("loggingEnabled").setBoolean(options, loggingEnabled);
                return options;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }
    }

    static class MoatAdEventWrapper {
        private static final String TAG = "com.elvovia.ad.bs$b";
        static final Double ZERO = 0.0;
        static final Double ONE = 1.0;
        final private MoatEventTypeWrapper eventType;
        /**
         * Null means the value is left out of the library constructor; see createMoatEvent.
         */
        private Integer position = null;
        /**
         * Neither constructor sets volume, so for events built by them it stays null and
         * createMoatEvent picks a shorter constructor.
         */
        private Double volume = null;

        static Class<?> loadEventClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        MoatAdEventWrapper(MoatEventTypeWrapper t) {
            eventType = t;
        }

        MoatAdEventWrapper(MoatEventTypeWrapper t, Integer position) {
            eventType = t;
            this.position = position;
        }

        /**
         * Uses the widest library constructor the set fields allow: type, position and volume; then
         * type and position; then type alone. A null type throws, wrapped like any other failure.
         */
        final Object createMoatEvent() throws WrappedException {
            try {
                // Example: AD_EVT_FIRST_QUARTILE with position 4000 and no volume fails this full
                // check, passes the next one, and calls the (type, Integer) constructor with the
                // library enum and 4000.
                if (eventType == null || position == null || volume == null) {
                    if (eventType != null && position != null) {
                        return loadEventClass().getConstructor(MoatEventTypeWrapper.loadEventTypeClass(), Integer.class).newInstance(eventType.toMoatEvent(), position);
                    } else if (eventType != null) {
                        return loadEventClass().getConstructor(MoatEventTypeWrapper.loadEventTypeClass()).newInstance(eventType.toMoatEvent());
                    } else {
                        // Reached only with a null type; the RuntimeException is caught below and
                        // wrapped.
                        throw new RuntimeException();
                    }
                } else {
                    return loadEventClass().getConstructor(MoatEventTypeWrapper.loadEventTypeClass(), Integer.class, Double.class).newInstance(eventType.toMoatEvent(), position, volume);
                }
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }
    }

    enum MoatEventTypeWrapper {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * The cast is unchecked; it lets Enum.valueOf below take the loaded class.
         */
        static Class<Enum> loadEventTypeClass() throws WrappedException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * Maps each constant to the library enum constant of the same name. If the library lacks
         * that name, Enum.valueOf throws IllegalArgumentException, which is wrapped.
         */
        final Object toMoatEvent() throws WrappedException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                }
                // Reached only by a constant that has no case above.
                throw new RuntimeException();
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }
    }

    /**
     * Holds the tracker object returned by the factory and calls its methods by name, so each call
     * fails at run time, not at compile time, if the library signature differs.
     */
    static class MoatCustomTracker {
        private static final String TAG = "com.elvovia.ad.bs$g";
        @NonNull
        private final Object moatTracker;

        MoatCustomTracker(Object tracker) {
            moatTracker = tracker;
        }

        final void stopTracking() throws WrappedException {
            try {
                // getMethod finds only public methods and is looked up again on every call.
                moatTracker.getClass().getMethod("stopTracking").invoke(moatTracker);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final void dispatchEvent(MoatAdEventWrapper event) throws WrappedException {
            try {
                // The parameter type must be the library MoatAdEvent class. The event is converted
                // before invoking, and a conversion failure, already a WrappedException, is
                // wrapped a second time here.
                moatTracker.getClass().getMethod("dispatchEvent", MoatAdEventWrapper.loadEventClass()).invoke(moatTracker, event.createMoatEvent());
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final void setPlayerVolume(Double volume) throws WrappedException {
            try {
                moatTracker.getClass().getMethod("setPlayerVolume", Double.class).invoke(moatTracker, volume);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final boolean trackVideoAd(Map<String, String> metadata, Integer duration, View view) throws WrappedException {
            try {
                // A null return is unboxed on the next line and throws NullPointerException, which
                // the catch below wraps.
                Boolean result = (Boolean) moatTracker.getClass().getMethod("trackVideoAd", Map.class, Integer.class, View.class).invoke(moatTracker, metadata, duration, view);
                return result;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }
    }

    // com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin
    static class MoatVideoTrackerPlugin {
        private static final String TAG = "com.elvovia.ad.bs$h";
        @NonNull
        final Object plugin;

        private static Class<?> loadPluginClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * Construction never throws: any lookup or constructor failure leaves plugin null, which
         * createTracker later rejects.
         */
        MoatVideoTrackerPlugin(String partnerCode) {
            Object p = null;
            try {
                p = loadPluginClass().getConstructor(String.class).newInstance(partnerCode);
            } catch (Throwable e) {
                // plugin will be null
            }
            plugin = p;
        }
    }

    static class MoatFactoryWrapper {
        private static final String TAG = "com.elvovia.ad.bs$e";
        private final Object factory;

        private static Class<?> loadFactoryClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * A failed create leaves factory null. createTracker then fails at factory.getClass()
         * inside its try, so the NullPointerException is wrapped.
         */
        private MoatFactoryWrapper() {
            Object f = null;
            try {
                f = loadFactoryClass().getMethod("create").invoke(null);
            } catch (Throwable e) {
                // factory will be null
            }
            factory = f;
        }

        /**
         * Declares WrappedException but cannot throw it, since the constructor swallows every
         * failure.
         */
        static MoatFactoryWrapper create() throws WrappedException {
            return new MoatFactoryWrapper();
        }

        final MoatCustomTracker createTracker(MoatVideoTrackerPlugin plugin) throws WrappedException {
            Class<?> pluginClass;
            try {
                // The declared parameter type of createCustomTracker; it is resolved first so the
                // method lookup below can match it.
                pluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
            try {
                Method m = factory.getClass().getMethod("createCustomTracker", pluginClass);
                Object[] objects = new Object[1];
                // A null plugin throws a WrappedException with no cause, which the catch below
                // wraps once more.
                if (plugin.plugin == null) {
                    throw new WrappedException(null);
                } else {
                    objects[0] = plugin.plugin;
                }
                // The array supplies invoke's varargs, so the single plugin is passed as the one
                // argument.
                Object tracker = m.invoke(factory, objects);
                return new MoatCustomTracker(tracker);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }
    }

    /**
     * Only start writes this: INITIAL until start runs, then UNSUPPORTED, STARTED or DISABLED.
     */
    static private int state = MoatStateConstants.INITIAL;

    static void start(Context context, boolean th_enabled) {
        try {
            // The library's start takes an Application, so any other Context, such as an Activity,
            // marks the bridge unsupported.
            if (!(context instanceof Application)) {
                state = MoatStateConstants.UNSUPPORTED;
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                state = MoatStateConstants.UNSUPPORTED;
                return;
            }
            // check presence of the library
            if (MoatAnalyticsHolder.loadAnalyticsClass() == null) {
                state = MoatStateConstants.UNSUPPORTED;
                return;
            }

            // A missing library never gets here: loadAnalyticsClass throws on absence, and the
            // catch at the end of the method sets UNSUPPORTED.
            if (th_enabled) {
                MoatOptionsWrapper optionsWrapper = new MoatOptionsWrapper();
                optionsWrapper.disableLocation = true;
                // Only creates the shared holder; the returned value is not used.
                MoatAnalyticsHolder.getInstance();
                Application application = (Application) context;
                try {
                    // Any failure from here through invoke is wrapped and, through the outer
                    // catch, leaves the state UNSUPPORTED.
                    Object analytics = MoatAnalyticsHolder.fetchInstance();
                    Object options = optionsWrapper.createOptions();
                    analytics.getClass().getMethod("start", MoatOptionsWrapper.loadOptionsClass(), Application.class).invoke(
                            analytics,
                            options,
                            application);
                    state = MoatStateConstants.STARTED;
                } catch (Throwable e) {
                    throw new WrappedException(e);
                }
                state = MoatStateConstants.STARTED;
            } else {
                // Reached only after all support checks passed, so DISABLED means the library is
                // present but tracking was turned off.
                state = MoatStateConstants.DISABLED;
            }
        } catch (WrappedException e) {
            state = MoatStateConstants.UNSUPPORTED;
            return;
        }
    }

    static int getState() {
        return state;
    }

    interface MoatAction {
        void run() throws WrappedException;
    }

    /**
     * Returns at once. action runs later on the main looper's thread, and anything it throws is
     * reported instead of propagating to the caller.
     */
    static void runSafely(final String name, final MoatAction action) {
        // A new Handler is made per call; posting works from any thread because it targets the
        // main looper.
        Handler moatHandler = new Handler(Looper.getMainLooper());
        moatHandler.post(new SafeTask() {
            @Override
            final void execute() {
                try {
                    action.run();
                } catch (final WrappedException e) {
                    // Both a WrappedException here and any other Throwable below go to the
                    // reporter, so a failing action's exception does not leave execute.
                    ErrorReporter.reportError(e);
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });
    }
}
