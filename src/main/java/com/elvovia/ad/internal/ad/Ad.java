/*
 * Models a server-delivered ad as a tree of plain mutable fields: identity and raw JSON,
 * resources, timing and impression limits, per-slot creatives with their format settings,
 * full-screen configuration, viewability tracking and beacons. The nested types carry only data.
 * The few methods read beacon links and pick the creative for a slot, returning empty lists in
 * place of absent ones so callers can iterate without null checks.
 */
package com.elvovia.ad.internal.ad;

import java.util.Collections;
import java.util.List;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.BeaconGroup;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.creative.layout.ButtonConfig;
import com.elvovia.ad.internal.ad.creative.layout.ImageAdConfig;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConfig;
import com.elvovia.ad.internal.ad.format.endcard.EndCardConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

/**
 * An ad as the server delivers it; json is its raw text, as stored.
 */
public final class Ad {

    /** The key of the ad in the resource registry. */
    public static final class ContentParams {
        public String id;

        /**
         * Returns the field as is, so it may be null.
         */
        public String getId() {
            return id;
        }
    }

    /** An asset of the ad; its type is the creativeId of the creative it serves. */
    public static final class AdAsset {
        public int type;
    }

    /** A time window, in ms since the epoch, in which the ad may be shown. */
    public static final class TimeRange {
        /**
         * Two plain longs; nothing here checks that start comes before end.
         */
        public long start;
        public long end;
    }

    /** The beacon link of the impression or viewable impression. */
    public static final class LinkSpec {
        public BeaconLink link;
    }

    public static final class MoatSettings {
        public MoatConfig config;
    }

    /** Viewability tracking of the ad: when it starts, the partner code and its parameters. */
    public static final class MoatConfig {
        public TrackingStart trackingStart;
        public String partnerCode;
        public List<MoatParameter> parameters;
    }

    public static final class MoatParameter {
        public String key;
        public String value;
    }

    public enum TrackingStart {
        OnLoad,
        Impression
    }

    public enum SoundSetting {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }

    /** The ad's settings for the slots in slotIds (null: every slot), per format. */
    public static final class AdCreative {

        /** A format shown by the ad view, with its overlay buttons. */
        public static final class FormatCreative {
            public ButtonConfig buttonConfig;
        }

        /** An interstitial orientation. */
        public static final class Interstitial {
            public AdResource video;
        }

        public static final class Replay {
            public ReplayMode mode;
        }

        public enum ReplayMode {
            NONE,
            REPLAY_WITH_BEACON,
            REPLAY_WITHOUT_BEACON
        }

        /** The texts of the install dialog. */
        public static final class InstallDialogInfo {
            public String title;
            public String message;
            public String installLabel;
            public String cancelLabel;
        }

        public Integer creativeId;
        public List<String> slotIds;
        /**
         * Each format has its own field, null when the creative has nothing for that format.
         */
        public FormatCreative bounce;
        public FormatCreative w320h180;
        public FormatCreative w300h250;
        public FormatCreative inFeed;
        public FormatCreative interstitialLandscape;
        public FormatCreative interstitialPortrait;
        /**
         * Interstitials get both a FormatCreative for their buttons and an Interstitial holding
         * the video, one per orientation.
         */
        public Interstitial portrait;
        public Interstitial landscape;
        public LayoutConfig customLayout;
        /**
         * The rewarded video and the full-screen view share the AdConfig shape, so both carry the
         * same button, sound and layout settings.
         */
        public AdConfig videoReward;
        public Replay replay;
        public AdConfig fullScreen;
        /** What AdController's formats show at view-through: an HTML page, an image or the install dialog. */
        public FormatConfig html;
        public ImageAdConfig image;
        public InstallDialogInfo installDialog;
    }

    /** The full-screen presentation of the ad. */
    public static final class AdConfig {

        public static final class PrimaryButton {

            public enum Type {
                BUTTON_PLACEMENT_CONFIG,
                CUSTOM_LAYOUT_CONFIG
            }

            /**
             * type names which of the two fields below carries the button; nothing in this class
             * keeps the two consistent.
             */
            public Type type;
            public EndCardConfig buttonPlacement;
            public LayoutConfig customLayout;
        }

        public static final class SecondaryButton {

            public enum Type {
                CALL_TO_ACTION,
                CUSTOM_LAYOUT,
                REPLAY,
                EXIT_FULL_SCREEN
            }

            /**
             * REPLAY and EXIT_FULL_SCREEN have no config field of their own, unlike CALL_TO_ACTION
             * and CUSTOM_LAYOUT.
             */
            public Type type;
            public EndCardConfig callToAction;
            public LayoutConfig customLayout;
        }

        public static final class Orientation {
            public CustomLayoutSpec customLayout;
            public DefaultLayoutSpec defaultLayout;
        }

        public static final class CustomLayoutSpec {
            public LayoutConfig content;
            public LayoutConfig alternateContent;
            /**
             * A Boolean, so null stays distinct from false and means the value was not given.
             */
            public Boolean clickRedirect;
        }

        public static final class DefaultLayoutSpec {
            public Boolean clickRedirect;
        }

        /** A color as "#RRGGBB" or "#AARRGGBB". */
        public String backgroundColor;
        public PrimaryButton primaryButton;
        public SecondaryButton secondaryButton;
        public AdSetup.PlaybackSetup playback;
        public AdSetup.CloseSetup close;
        public Orientation portrait;
        public Orientation landscape;
    }

    /** Sound and position on entering and leaving full screen. */
    public static final class AdSetup {

        public static final class PlaybackSetup {

            public enum Sound {
                ENABLE,
                DISABLE
            }

            public boolean keepPosition;
            public Sound sound;
        }

        public static final class CloseSetup {

            /**
             * Unlike PlaybackSetup.Sound, this enum adds a third choice that continues the playing
             * state from before full screen.
             */
            public enum Sound {
                CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN,
                ENABLE,
                DISABLE
            }

            public Sound sound;
        }
    }

    public String id;
    public String json;
    public String slotId;
    public AdId adId;
    public String idPrefix;
    public String adJson;
    public String adUrl;
    public String appUrl;
    public ContentParams contentParams;
    public List<AdResource> resources;
    public AdResource resource;
    public AdResource creativeFile;
    public AdResource posterFile;
    public MovieInfo movieFile;
    public AdResource imageUrl;
    public AdSize adSize;
    public CreativeType creativeType;
    public CachePolicy cachePolicy;
    public RedirectType redirectType;
    /**
     * Nullable, unlike the int limits below, which default to 0 when unset.
     */
    public Double viewableThreshold;
    public int maxDuration;
    public Integer duration;
    public LayoutConfig layoutConfig;
    public MoatSettings moatSettings;
    public long expiryTime;
    /** A package name (String) or a JSON condition (JSONObject). */
    public Object condition;
    public List<AdCreative> creatives;
    public List<AdAsset> assets;
    public List<TimeRange> timeRanges;
    public List<String> excludedSlotIds;
    public List<String> allowedSlotIds;
    public int maxImpressions;
    public ViewThroughPolicy viewThroughPolicy;
    public PlaybackPolicy playbackPolicy;
    public LinkSpec impressionSpec;
    public LinkSpec viewableSpec;
    public List<BeaconSpec> eventBeacons;
    public List<BeaconLink> beaconLinks;

    /**
     * The play-time beacon links.
     */
    public List<BeaconLink> getBeaconLinks() {
        // Returns the stored list itself, not a copy; when absent, the shared empty list is
        // immutable, so callers must not add to the result.
        return beaconLinks == null ? Collections.<BeaconLink>emptyList() : beaconLinks;
    }

    /**
     * The server beacon of a link, or null.
     */
    public BeaconGroup getGroup(final BeaconLink link) {
        // Reads only the link and none of this ad's fields; a null link throws
        // NullPointerException.
        return link.group;
    }

    /**
     * The URL beacons of a link; empty when it has none.
     */
    public List<BeaconSpec> getSpecs(final BeaconLink link) {
        // Same null handling as getBeaconLinks, so the result is safe to iterate but not to modify
        // when the link has no specs.
        return link.specs == null ? Collections.<BeaconSpec>emptyList() : link.specs;
    }

    /**
     * The first creative for the slot, or null.
     */
    public static AdCreative getCreative(final Ad ad, final String slotId) {
        // Creatives are tried in list order and the first match wins, so a creative with null
        // slotIds placed before one naming slot A shadows it for A as well; a null creatives list
        // throws.
        for (final AdCreative creative : ad.creatives) {
            if (creative.slotIds == null || creative.slotIds.contains(slotId)) {
                return creative;
            }
        }
        return null;
    }
}
