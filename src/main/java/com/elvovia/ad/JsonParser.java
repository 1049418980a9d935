/*
 * Turns raw JSON text from the ad server into the ad model objects: each public parse method
 * builds a JSONObject and hands it to private per-class readers, which recurse into nested
 * objects. Arrays go through list and reqList, which dispatch every element by its target class in
 * readElement, so any class read from an array needs a branch there. Scalar helpers split optional
 * keys, which yield null, from required ones, which throw JSONException when absent. The class
 * keeps no fields, so the parse methods share no state and need no call order.
 */
package com.elvovia.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.elvovia.ad.internal.AdResponse;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdLoadTimeEntry;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.CachePolicy;
import com.elvovia.ad.internal.ad.MovieInfo;
import com.elvovia.ad.internal.ad.PlaybackPolicy;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.UserValues;
import com.elvovia.ad.internal.ad.ViewThroughPolicy;
import com.elvovia.ad.internal.ad.beacon.BeaconEvent;
import com.elvovia.ad.internal.ad.beacon.BeaconGroup;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconSpec;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.creative.layout.ButtonConfig;
import com.elvovia.ad.internal.ad.creative.layout.DisplayTiming;
import com.elvovia.ad.internal.ad.creative.layout.ImageAdConfig;
import com.elvovia.ad.internal.ad.custom_layout.Condition;
import com.elvovia.ad.internal.ad.custom_layout.CountCircleConfig;
import com.elvovia.ad.internal.ad.custom_layout.CropRect;
import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.ElementType;
import com.elvovia.ad.internal.ad.custom_layout.HitArea;
import com.elvovia.ad.internal.ad.custom_layout.ImageSequence;
import com.elvovia.ad.internal.ad.custom_layout.LayoutAction;
import com.elvovia.ad.internal.ad.custom_layout.LayoutActionType;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.ProgressBarConfig;
import com.elvovia.ad.internal.ad.custom_layout.TextConfig;
import com.elvovia.ad.internal.ad.custom_layout.TimeCondition;
import com.elvovia.ad.internal.ad.format.endcard.EndCardButton;
import com.elvovia.ad.internal.ad.format.endcard.EndCardConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlotConfig;

/**
 * Reads the ad server's JSON. Keys are the Java field names, enums are given by constant name,
 * formats by their FiveAdFormat code, nested objects as objects and lists as arrays. An optional
 * key may be absent or null; a missing required key or an unknown enum name is a JSONException.
 */
final class JsonParser implements AdParser {

    @Override
    public final AdResponse parseConfig(final String jsonRaw) throws JSONException, AdException {
        // The JSONObject constructor throws JSONException when the text is not a JSON object,
        // before any field is read.
        final JSONObject o = new JSONObject(jsonRaw);
        final AdResponse r = new AdResponse();
        // ads and userValues may be absent, leaving null, while an empty array yields an empty
        // list; mediaConfig on the next line is required, since getJSONObject throws when it is
        // missing.
        r.ads = list(o, "ads", Ad.class);
        r.mediaConfig = readMediaConfig(o.getJSONObject("mediaConfig"));
        r.userValues = list(o, "userValues", UserValues.class);
        // Keyed by slot id.
        final JSONObject times = o.optJSONObject("adLoadTimes");
        // optJSONObject returns null for an absent key or a non-object value, and in both cases
        // adLoadTimes is left unset.
        if (times != null) {
            r.adLoadTimes = new HashMap<>();
            final Iterator<String> slotIds = times.keys();
            while (slotIds.hasNext()) {
                final String slotId = slotIds.next();
                // Each slot's value must be an array of entries, and a null value throws "missing"
                // with the slot id. For
                // {"s1":[{"adId":{"campaignId":1,"creativeId":2},"weight":3}]} the map gets s1
                // mapped to a one-entry list whose weight is 3.
                r.adLoadTimes.put(slotId, reqList(times, slotId, AdLoadTimeEntry.class));
            }
        }
        return r;
    }

    @Override
    public final Ad parseAd(final String jsonRaw) throws JSONException, AdException {
        // Text holding only a JSON null fails in the JSONObject constructor, so readAd receives an
        // object here and the result is never null.
        return readAd(new JSONObject(jsonRaw));
    }

    @Override
    public final MediaConfig parseMediaConfig(final String jsonRaw) throws JSONException {
        // Here the whole document is the media config, not a value under a "mediaConfig" key as in
        // parseConfig.
        return readMediaConfig(new JSONObject(jsonRaw));
    }

    @Override
    public final AdCheckResult parseAdCheck(final String jsonRaw) throws JSONException, AdException {
        final JSONObject o = new JSONObject(jsonRaw);
        final AdCheckResult r = new AdCheckResult();
        // Only action is required; ad and adId go through optJSONObject, so either may be absent
        // and come back null.
        r.action = reqEnum(o, "action", AdCheckResult.Action.class);
        r.ad = readAd(o.optJSONObject("ad"));
        r.adId = readAdId(o.optJSONObject("adId"));
        return r;
    }

    // Optional values: null when the key is absent or null.

    private static String str(final JSONObject o, final String key) throws JSONException {
        // An object value is kept as its JSON text.
        return o.isNull(key) ? null : o.get(key).toString();
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so both become null; a
     * present value that getInt cannot read as a number throws.
     */
    private static Integer integer(final JSONObject o, final String key) throws JSONException {
        return o.isNull(key) ? null : Integer.valueOf(o.getInt(key));
    }

    private static Double dbl(final JSONObject o, final String key) throws JSONException {
        return o.isNull(key) ? null : Double.valueOf(o.getDouble(key));
    }

    /**
     * Returns a nullable Boolean, so callers can tell an unset flag from false.
     */
    private static Boolean bool(final JSONObject o, final String key) throws JSONException {
        return o.isNull(key) ? null : Boolean.valueOf(o.getBoolean(key));
    }

    private static <E extends Enum<E>> E optEnum(final JSONObject o, final String key, final Class<E> type)
            throws JSONException {
        if (o.isNull(key)) {
            return null;
        }
        final String name = o.getString(key);
        // The name must match an enum constant exactly, case included; Enum.valueOf's
        // IllegalArgumentException is rethrown as JSONException naming the enum, the key and the
        // value, so callers handle a single exception type.
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown " + type.getSimpleName() + " for " + key + ": " + name);
        }
    }

    private static <E extends Enum<E>> E reqEnum(final JSONObject o, final String key, final Class<E> type)
            throws JSONException {
        final E value = optEnum(o, key, type);
        // Absent and null both report "missing"; an unknown name has already thrown the "unknown"
        // message inside optEnum.
        if (value == null) {
            throw new JSONException("missing " + key);
        }
        return value;
    }

    private static <T> List<T> list(final JSONObject o, final String key, final Class<T> type) throws JSONException {
        // An absent or null key gives null while an empty array gives an empty list, so callers
        // can tell them apart; a value that is not an array makes getJSONArray throw.
        if (o.isNull(key)) {
            return null;
        }
        final JSONArray a = o.getJSONArray(key);
        final List<T> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // type.cast checks each element against the requested class, so a readElement branch
            // that returns the wrong type fails with ClassCastException at this point.
            list.add(type.cast(readElement(type, a, i)));
        }
        return list;
    }

    private static <T> List<T> reqList(final JSONObject o, final String key, final Class<T> type) throws JSONException {
        final List<T> list = list(o, key, type);
        if (list == null) {
            throw new JSONException("missing " + key);
        }
        return list;
    }

    private static Object readElement(final Class<?> type, final JSONArray a, final int i) throws JSONException {
        // Strings and format codes are the only element kinds read as scalars; every other class
        // requires each element to be a JSON object.
        if (type == String.class) {
            return a.getString(i);
        }
        if (type == FiveAdFormat.class) {
            try {
                // An IllegalArgumentException from fromCode is rethrown as JSONException with the
                // same message, so a bad format code fails like any other malformed value.
                return FiveAdFormat.fromCode(a.getInt(i));
            } catch (IllegalArgumentException e) {
                throw new JSONException(e.getMessage());
            }
        }
        // getJSONObject throws on a null or non-object element, so arrays of these classes can
        // hold no null entries; this is also why readers reached only from here, such as
        // readCreative and readBeaconSpec, need no null check.
        final JSONObject o = a.getJSONObject(i);
        if (type == Ad.class) {
            return readAd(o);
        } else if (type == AdResource.class) {
            return readResource(o);
        } else if (type == Ad.AdCreative.class) {
            return readCreative(o);
        } else if (type == Ad.AdAsset.class) {
            final Ad.AdAsset asset = new Ad.AdAsset();
            asset.type = o.getInt("type");
            return asset;
        } else if (type == Ad.TimeRange.class) {
            final Ad.TimeRange range = new Ad.TimeRange();
            range.start = o.getLong("start");
            range.end = o.getLong("end");
            return range;
        } else if (type == Ad.MoatParameter.class) {
            final Ad.MoatParameter parameter = new Ad.MoatParameter();
            parameter.key = o.getString("key");
            parameter.value = o.getString("value");
            return parameter;
        } else if (type == BeaconSpec.class) {
            return readBeaconSpec(o);
        } else if (type == BeaconLink.class) {
            return readBeaconLink(o);
        } else if (type == ElementConfig.class) {
            return readElementConfig(o);
        } else if (type == HitArea.class) {
            return readHitArea(o);
        } else if (type == EndCardButton.class) {
            return readEndCardButton(o);
        } else if (type == MediaSlotConfig.class) {
            return readSlotConfig(o);
        } else if (type == UserValues.class) {
            return readUserValues(o);
        } else if (type == AdLoadTimeEntry.class) {
            final AdLoadTimeEntry entry = new AdLoadTimeEntry();
            entry.adId = readAdId(o.getJSONObject("adId"));
            entry.weight = o.getInt("weight");
            return entry;
        }
        // Reached only for a class with no branch above; this unchecked exception is not a
        // JSONException, so it passes through callers that catch only JSONException.
        throw new IllegalArgumentException("no reader for " + type);
    }

    // One reader per class; each returns null for a null object.

    private static Ad readAd(final JSONObject o) throws JSONException {
        // A null object comes from callers that used optJSONObject, such as parseAdCheck.
        if (o == null) {
            return null;
        }
        final Ad ad = new Ad();
        ad.id = o.getString("id");
        // Keeps the ad's complete JSON text next to the parsed fields.
        ad.json = o.toString();
        ad.slotId = o.getString("slotId");
        ad.adId = readAdId(o.getJSONObject("adId"));
        ad.idPrefix = str(o, "idPrefix");
        ad.adJson = str(o, "adJson");
        ad.adUrl = str(o, "adUrl");
        ad.appUrl = str(o, "appUrl");
        ad.contentParams = new Ad.ContentParams();
        // contentParams is required: both the object and its id must be present, or getJSONObject
        // or getString throws.
        ad.contentParams.id = o.getJSONObject("contentParams").getString("id");
        // resources is a required list, while resource, creativeFile, posterFile and imageUrl are
        // optional single entries read by the same resource reader.
        ad.resources = reqList(o, "resources", AdResource.class);
        ad.resource = readResource(o.optJSONObject("resource"));
        ad.creativeFile = readResource(o.optJSONObject("creativeFile"));
        ad.posterFile = readResource(o.optJSONObject("posterFile"));
        final JSONObject movieFile = o.optJSONObject("movieFile");
        // movieFile stays null when absent; once the object is present, bufferSeconds is required.
        if (movieFile != null) {
            ad.movieFile = new MovieInfo();
            ad.movieFile.bufferSeconds = movieFile.getInt("bufferSeconds");
        }
        ad.imageUrl = readResource(o.optJSONObject("imageUrl"));
        // adSize must be present with width and height; only its type may be omitted.
        final JSONObject adSize = o.getJSONObject("adSize");
        ad.adSize = new AdSize();
        ad.adSize.width = adSize.getInt("width");
        ad.adSize.height = adSize.getInt("height");
        ad.adSize.type = optEnum(adSize, "type", AdSize.AdSizeType.class);
        ad.creativeType = reqEnum(o, "creativeType", CreativeType.class);
        ad.cachePolicy = optEnum(o, "cachePolicy", CachePolicy.class);
        ad.redirectType = optEnum(o, "redirectType", RedirectType.class);
        ad.viewableThreshold = dbl(o, "viewableThreshold");
        // optInt falls back to 0 when maxDuration is absent, whereas duration below stays null, so
        // only duration can tell an unset value from zero.
        ad.maxDuration = o.optInt("maxDuration");
        ad.duration = integer(o, "duration");
        ad.layoutConfig = readLayoutConfig(o.optJSONObject("layoutConfig"));
        final JSONObject moatSettings = o.optJSONObject("moatSettings");
        if (moatSettings != null) {
            ad.moatSettings = new Ad.MoatSettings();
            final JSONObject config = moatSettings.optJSONObject("config");
            // A moatSettings object without config keeps a null config; with config, parameters
            // must be present as an array.
            if (config != null) {
                ad.moatSettings.config = new Ad.MoatConfig();
                ad.moatSettings.config.trackingStart = optEnum(config, "trackingStart", Ad.TrackingStart.class);
                ad.moatSettings.config.partnerCode = str(config, "partnerCode");
                ad.moatSettings.config.parameters = reqList(config, "parameters", Ad.MoatParameter.class);
            }
        }
        // expiryTime is required and read as a long.
        ad.expiryTime = o.getLong("expiryTime");
        // A package name or a JSON condition, as AdSelector checks it.
        ad.condition = o.isNull("condition") ? null : o.get("condition");
        // creatives and assets are required lists; timeRanges and the two slot id lists may be
        // absent and stay null.
        ad.creatives = reqList(o, "creatives", Ad.AdCreative.class);
        ad.assets = reqList(o, "assets", Ad.AdAsset.class);
        ad.timeRanges = list(o, "timeRanges", Ad.TimeRange.class);
        ad.excludedSlotIds = list(o, "excludedSlotIds", String.class);
        ad.allowedSlotIds = list(o, "allowedSlotIds", String.class);
        // maxImpressions is required.
        ad.maxImpressions = o.getInt("maxImpressions");
        ad.viewThroughPolicy = optEnum(o, "viewThroughPolicy", ViewThroughPolicy.class);
        ad.playbackPolicy = optEnum(o, "playbackPolicy", PlaybackPolicy.class);
        ad.impressionSpec = new Ad.LinkSpec();
        // Both link specs are always created, and each needs its spec object and a link object
        // inside it, so readBeaconLink never sees null here.
        ad.impressionSpec.link = readBeaconLink(o.getJSONObject("impressionSpec").getJSONObject("link"));
        ad.viewableSpec = new Ad.LinkSpec();
        ad.viewableSpec.link = readBeaconLink(o.getJSONObject("viewableSpec").getJSONObject("link"));
        // Optional lists that reuse the same beacon readers as the impression and viewable links
        // above.
        ad.eventBeacons = list(o, "eventBeacons", BeaconSpec.class);
        ad.beaconLinks = list(o, "beaconLinks", BeaconLink.class);
        return ad;
    }

    private static AdId readAdId(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        // Both ids are required ints.
        return new AdId(o.getInt("campaignId"), o.getInt("creativeId"));
    }

    private static AdResource readResource(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final AdResource r = new AdResource();
        // preload defaults to false and requiredBytes to 0 when absent; url is the only required
        // key.
        r.preload = o.optBoolean("preload");
        r.url = o.getString("url");
        r.requiredBytes = o.optInt("requiredBytes");
        // The asset cache keys its entries by url.
        r.cacheKey = r.url;
        r.name = str(o, "name");
        return r;
    }

    private static Ad.AdCreative readCreative(final JSONObject o) throws JSONException {
        // No null check is needed, because this reader is only reached through readElement, which
        // has already required an object.
        final Ad.AdCreative c = new Ad.AdCreative();
        c.creativeId = o.getInt("creativeId");
        c.slotIds = list(o, "slotIds", String.class);
        // Every format slot is optional; a present object without buttonConfig still yields a
        // non-null FormatCreative.
        c.bounce = readFormatCreative(o.optJSONObject("bounce"));
        c.w320h180 = readFormatCreative(o.optJSONObject("w320h180"));
        c.w300h250 = readFormatCreative(o.optJSONObject("w300h250"));
        c.inFeed = readFormatCreative(o.optJSONObject("inFeed"));
        c.interstitialLandscape = readFormatCreative(o.optJSONObject("interstitialLandscape"));
        c.interstitialPortrait = readFormatCreative(o.optJSONObject("interstitialPortrait"));
        c.portrait = readInterstitial(o.optJSONObject("portrait"));
        c.landscape = readInterstitial(o.optJSONObject("landscape"));
        c.customLayout = readLayoutConfig(o.optJSONObject("customLayout"));
        c.videoReward = readAdConfig(o.optJSONObject("videoReward"));
        final JSONObject replay = o.optJSONObject("replay");
        if (replay != null) {
            c.replay = new Ad.AdCreative.Replay();
            // A present replay object must carry a mode.
            c.replay.mode = reqEnum(replay, "mode", Ad.AdCreative.ReplayMode.class);
        }
        c.fullScreen = readAdConfig(o.optJSONObject("fullScreen"));
        c.html = readFormatConfig(o.optJSONObject("html"));
        final JSONObject image = o.optJSONObject("image");
        if (image != null) {
            c.image = new ImageAdConfig();
            c.image.image = readRect(image.optJSONObject("image"));
            // Inside image, clickable is required but image is optional, so a clickable rect can
            // exist without an image rect.
            c.image.clickable = readRect(image.getJSONObject("clickable"));
        }
        final JSONObject dialog = o.optJSONObject("installDialog");
        if (dialog != null) {
            c.installDialog = new Ad.AdCreative.InstallDialogInfo();
            // Each dialog text is optional and stays null when absent.
            c.installDialog.title = str(dialog, "title");
            c.installDialog.message = str(dialog, "message");
            c.installDialog.installLabel = str(dialog, "installLabel");
            c.installDialog.cancelLabel = str(dialog, "cancelLabel");
        }
        return c;
    }

    private static FormatConfig readFormatConfig(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final FormatConfig c = new FormatConfig();
        // html, width and height are required; resources may be absent and stay null.
        c.html = o.getString("html");
        c.resources = list(o, "resources", AdResource.class);
        c.width = o.getInt("width");
        c.height = o.getInt("height");
        return c;
    }

    private static ImageAdConfig.Rect readRect(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final ImageAdConfig.Rect r = new ImageAdConfig.Rect();
        r.x = o.getInt("x");
        r.y = o.getInt("y");
        r.width = o.getInt("width");
        r.height = o.getInt("height");
        return r;
    }

    private static Ad.AdCreative.FormatCreative readFormatCreative(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final Ad.AdCreative.FormatCreative f = new Ad.AdCreative.FormatCreative();
        final JSONObject b = o.optJSONObject("buttonConfig");
        if (b != null) {
            f.buttonConfig = new ButtonConfig();
            f.buttonConfig.topLeftDisplay = optEnum(b, "topLeftDisplay", DisplayTiming.class);
            f.buttonConfig.topRightDisplay = optEnum(b, "topRightDisplay", DisplayTiming.class);
            f.buttonConfig.bottomRightDisplay = optEnum(b, "bottomRightDisplay", DisplayTiming.class);
            // The ratios default to 0 when absent or not numeric, while the display timings stay
            // null.
            f.buttonConfig.topLeftRatio = b.optDouble("topLeftRatio", 0);
            f.buttonConfig.topRightRatio = b.optDouble("topRightRatio", 0);
            f.buttonConfig.bottomRightRatio = b.optDouble("bottomRightRatio", 0);
        }
        return f;
    }

    private static Ad.AdCreative.Interstitial readInterstitial(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final Ad.AdCreative.Interstitial i = new Ad.AdCreative.Interstitial();
        // A present interstitial with no video still yields an Interstitial whose video is null.
        i.video = readResource(o.optJSONObject("video"));
        return i;
    }

    private static Ad.AdConfig readAdConfig(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final Ad.AdConfig c = new Ad.AdConfig();
        c.backgroundColor = str(o, "backgroundColor");
        final JSONObject primary = o.optJSONObject("primaryButton");
        // Each nested section is created only when its object is present, and then its type or
        // sound enum is required.
        if (primary != null) {
            c.primaryButton = new Ad.AdConfig.PrimaryButton();
            c.primaryButton.type = reqEnum(primary, "type", Ad.AdConfig.PrimaryButton.Type.class);
            c.primaryButton.buttonPlacement = readEndCard(primary.optJSONObject("buttonPlacement"));
            c.primaryButton.customLayout = readLayoutConfig(primary.optJSONObject("customLayout"));
        }
        final JSONObject secondary = o.optJSONObject("secondaryButton");
        if (secondary != null) {
            c.secondaryButton = new Ad.AdConfig.SecondaryButton();
            c.secondaryButton.type = reqEnum(secondary, "type", Ad.AdConfig.SecondaryButton.Type.class);
            c.secondaryButton.callToAction = readEndCard(secondary.optJSONObject("callToAction"));
            c.secondaryButton.customLayout = readLayoutConfig(secondary.optJSONObject("customLayout"));
        }
        final JSONObject playback = o.optJSONObject("playback");
        if (playback != null) {
            c.playback = new Ad.AdSetup.PlaybackSetup();
            c.playback.keepPosition = playback.optBoolean("keepPosition");
            c.playback.sound = reqEnum(playback, "sound", Ad.AdSetup.PlaybackSetup.Sound.class);
        }
        final JSONObject close = o.optJSONObject("close");
        if (close != null) {
            c.close = new Ad.AdSetup.CloseSetup();
            c.close.sound = reqEnum(close, "sound", Ad.AdSetup.CloseSetup.Sound.class);
        }
        c.portrait = readOrientation(o.optJSONObject("portrait"));
        c.landscape = readOrientation(o.optJSONObject("landscape"));
        return c;
    }

    private static Ad.AdConfig.Orientation readOrientation(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final Ad.AdConfig.Orientation r = new Ad.AdConfig.Orientation();
        final JSONObject custom = o.optJSONObject("customLayout");
        if (custom != null) {
            r.customLayout = new Ad.AdConfig.CustomLayoutSpec();
            r.customLayout.content = readLayoutConfig(custom.optJSONObject("content"));
            r.customLayout.alternateContent = readLayoutConfig(custom.optJSONObject("alternateContent"));
            // clickRedirect is a nullable Boolean, so an unset flag stays distinct from false.
            r.customLayout.clickRedirect = bool(custom, "clickRedirect");
        }
        final JSONObject def = o.optJSONObject("defaultLayout");
        if (def != null) {
            r.defaultLayout = new Ad.AdConfig.DefaultLayoutSpec();
            r.defaultLayout.clickRedirect = bool(def, "clickRedirect");
        }
        return r;
    }

    private static EndCardConfig readEndCard(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final EndCardConfig c = new EndCardConfig();
        c.backgroundImage = readResource(o.optJSONObject("backgroundImage"));
        c.buttons = list(o, "buttons", EndCardButton.class);
        // redirectFlag likewise stays null when unset.
        c.redirectFlag = bool(o, "redirectFlag");
        return c;
    }

    private static EndCardButton readEndCardButton(final JSONObject o) throws JSONException {
        final EndCardButton b = new EndCardButton();
        b.image = readResource(o.optJSONObject("image"));
        // size is a required double and action a required enum; the image is optional.
        b.size = o.getDouble("size");
        b.action = reqEnum(o, "action", EndCardButton.Action.class);
        return b;
    }

    private static BeaconLink readBeaconLink(final JSONObject o) throws JSONException {
        final BeaconLink l = new BeaconLink();
        // Every numeric field falls back to 0 when absent; optDouble is given 0 explicitly because
        // its one-argument form defaults to NaN.
        l.id = o.optInt("id");
        l.playTimeMs = o.optLong("playTimeMs");
        l.viewableRatio = o.optDouble("viewableRatio", 0);
        l.viewableTimeMs = o.optLong("viewableTimeMs");
        final JSONObject group = o.optJSONObject("group");
        if (group != null) {
            l.group = new BeaconGroup();
            // A present group must name its BeaconType.
            l.group.type = reqEnum(group, "type", BeaconType.class);
        }
        l.specs = list(o, "specs", BeaconSpec.class);
        return l;
    }

    private static BeaconSpec readBeaconSpec(final JSONObject o) throws JSONException {
        final BeaconSpec s = new BeaconSpec();
        // Absent for the URL beacons of a beacon link.
        s.event = optEnum(o, "event", BeaconEvent.class);
        // Every spec needs a url.
        s.url = o.getString("url");
        return s;
    }

    private static LayoutConfig readLayoutConfig(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final LayoutConfig c = new LayoutConfig();
        // width, height and both lists are required, and empty arrays give empty lists, so a
        // parsed layout never has null elements or hitAreas.
        c.width = o.getInt("width");
        c.height = o.getInt("height");
        c.elements = reqList(o, "elements", ElementConfig.class);
        c.hitAreas = reqList(o, "hitAreas", HitArea.class);
        return c;
    }

    private static ElementConfig readElementConfig(final JSONObject o) throws JSONException {
        final ElementConfig e = new ElementConfig();
        // Geometry and zOrder default to 0 when absent.
        e.x = o.optInt("x");
        e.y = o.optInt("y");
        e.width = o.optInt("width");
        e.height = o.optInt("height");
        e.zOrder = o.optInt("zOrder");
        e.condition = readCondition(o.optJSONObject("condition"));
        // content is required and its type must name an ElementType; every typed payload below is
        // optional, and none is checked against that type.
        final JSONObject content = o.getJSONObject("content");
        e.content = new ElementConfig.Content();
        e.content.type = reqEnum(content, "type", ElementType.class);
        e.content.text = readText(content.optJSONObject("text"));
        e.content.image = readResource(content.optJSONObject("image"));
        final JSONObject movie = content.optJSONObject("movie");
        // A movie without cropRect yields a Movie whose cropRect is null; a present cropRect needs
        // all four values.
        if (movie != null) {
            e.content.movie = new ElementConfig.Movie();
            final JSONObject crop = movie.optJSONObject("cropRect");
            if (crop != null) {
                e.content.movie.cropRect = new CropRect();
                e.content.movie.cropRect.x = crop.getInt("x");
                e.content.movie.cropRect.y = crop.getInt("y");
                e.content.movie.cropRect.width = crop.getInt("width");
                e.content.movie.cropRect.height = crop.getInt("height");
            }
        }
        e.content.html = readFormatConfig(content.optJSONObject("html"));
        final JSONObject animated = content.optJSONObject("animatedImage");
        if (animated != null) {
            e.content.animatedImage = new ImageSequence();
            // Once animatedImage is present, images and interval are required; loop defaults to
            // false.
            e.content.animatedImage.images = reqList(animated, "images", AdResource.class);
            e.content.animatedImage.loop = animated.optBoolean("loop");
            e.content.animatedImage.interval = animated.getLong("interval");
        }
        final JSONObject progressBar = content.optJSONObject("progressBar");
        if (progressBar != null) {
            e.content.progressBar = new ProgressBarConfig();
            // The progress bar and count circle colors default to 0 when absent.
            e.content.progressBar.color = progressBar.optInt("color");
        }
        final JSONObject countCircle = content.optJSONObject("countCircle");
        if (countCircle != null) {
            e.content.countCircle = new CountCircleConfig();
            e.content.countCircle.color = countCircle.optInt("color");
        }
        return e;
    }

    private static TextConfig readText(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final TextConfig t = new TextConfig();
        // text and gravity are required; width and height default to 0, but padding and textSize
        // stay null when absent.
        t.text = o.getString("text");
        t.gravity = reqEnum(o, "gravity", TextConfig.Gravity.class);
        t.width = o.optInt("width");
        t.height = o.optInt("height");
        // ARGB; a value above 0x7FFFFFFF wraps to the negative int Android uses.
        t.color = o.optInt("color");
        t.padding = integer(o, "padding");
        t.textSize = integer(o, "textSize");
        return t;
    }

    private static Condition readCondition(final JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        final Condition c = new Condition();
        final JSONObject time = o.optJSONObject("time");
        if (time != null) {
            c.time = new TimeCondition();
            c.time.type = reqEnum(time, "type", TimeCondition.Type.class);
            // start and end are nullable, so either bound of the time window may be left open.
            c.time.start = integer(time, "start");
            c.time.end = integer(time, "end");
        }
        // enabled and playing are required whether or not a time section is given.
        c.enabled = reqEnum(o, "enabled", Condition.Enabled.class);
        c.playing = reqEnum(o, "playing", Condition.Playing.class);
        return c;
    }

    private static HitArea readHitArea(final JSONObject o) throws JSONException {
        final HitArea h = new HitArea();
        h.condition = readCondition(o.optJSONObject("condition"));
        h.x = o.optInt("x");
        h.y = o.optInt("y");
        h.width = o.optInt("width");
        h.height = o.optInt("height");
        // priority defaults to 0 when absent.
        h.priority = o.optInt("priority");
        final JSONObject action = o.optJSONObject("action");
        if (action != null) {
            h.action = new LayoutAction();
            h.action.type = reqEnum(action, "type", LayoutActionType.class);
            // A present action needs a type, while its url may be null.
            h.action.url = str(action, "url");
        }
        return h;
    }

    private static MediaConfig readMediaConfig(final JSONObject o) throws JSONException {
        // No null check: parseConfig reaches this through getJSONObject and parseMediaConfig with
        // a freshly parsed object, so o is never null.
        final MediaConfig m = new MediaConfig();
        // Keeps the complete media config JSON text next to the parsed fields.
        m.json = o.toString();
        m.slotConfigs = reqList(o, "slotConfigs", MediaSlotConfig.class);
        // errorReportEnabled defaults to false, and the moat section is created only when both
        // viewabilityConfig and moat are objects.
        m.errorReportEnabled = o.optBoolean("errorReportEnabled");
        m.mediaIds = list(o, "mediaIds", String.class);
        final JSONObject viewability = o.optJSONObject("viewabilityConfig");
        if (viewability != null) {
            m.viewabilityConfig = new MediaConfig.ViewabilityConfig();
            final JSONObject moat = viewability.optJSONObject("moat");
            if (moat != null) {
                m.viewabilityConfig.moat = new MediaConfig.MoatSection();
                m.viewabilityConfig.moat.enabled = moat.optBoolean("enabled");
            }
        }
        return m;
    }

    private static MediaSlotConfig readSlotConfig(final JSONObject o) throws JSONException {
        final MediaSlotConfig s = new MediaSlotConfig();
        s.slotId = o.getString("slotId");
        // formats must be an array of integer codes, each turned into a FiveAdFormat by
        // readElement; suppressRate defaults to 0 and adCheckEnabled to false.
        s.formats = reqList(o, "formats", FiveAdFormat.class);
        s.suppressRate = o.optDouble("suppressRate", 0);
        s.adCheckEnabled = o.optBoolean("adCheckEnabled");
        return s;
    }

    private static UserValues readUserValues(final JSONObject o) throws JSONException {
        final UserValues u = new UserValues();
        u.type = reqEnum(o, "type", UserValues.Type.class);
        // key is a required object read as an AdId; value defaults to 0 when absent.
        u.key = readAdId(o.getJSONObject("key"));
        u.value = o.optLong("value");
        return u;
    }
}
