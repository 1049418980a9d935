/*
 * Decides whether an ad may be loaded, shown or chosen for a slot and format. checkSlot validates
 * the slot against the media config and applies random suppression. isAdUsable combines the
 * targeting condition, tracker state and per-format creative and size rules. isAdSelectable adds
 * buffering, expiry, time windows, enabled formats, slot allow and deny lists, an active-player
 * cap and a per-ad block time. Conditions are JSON trees evaluated recursively against the
 * packages installed on the device.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvovia.ad.internal.AdLoadChecker;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Ad.AdAsset;
import com.elvovia.ad.internal.ad.Ad.AdCreative;
import com.elvovia.ad.internal.ad.Ad.TimeRange;
import com.elvovia.ad.internal.ad.AdLoadTimeStore;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlotConfig;

class AdSelector implements AdLoadChecker {

    private static final String TAG = AdSelector.class.toString();

    /**
     * A String is true when that package is installed, a JSONObject is an operator node with "op"
     * and a "v" array of children, and any other type is false. E.g.
     * {"op":"a","v":["p.x",{"op":"n","v":["p.y"]}]} is true only if p.x is installed and p.y is
     * not.
     */
    private boolean checkCondition(final Object condition) {
        // 文字列はインストール済みアプリのパッケージ名として扱う
        if (condition instanceof String) {
            final String packageName = condition.toString();
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (final PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        } else if (condition instanceof JSONObject) {
            // 論理条件を解釈する (再帰の開始点)
            try {
                final JSONObject obj = (JSONObject)condition;
                final String operator = obj.getString("op");
                final JSONArray params = obj.getJSONArray("v");
                if (operator.equals("n")) {
                    // "n" (not) 演算子
                    if (params.length() != 1) {
                        // A wrong arity or unknown operator is thrown so the catch below turns it
                        // into false; the catch works per level, so a failing child of a not node
                        // makes the not true.
                        throw new JSONException("not operator should take exact one param.");
                    }
                    return !checkCondition(params.get(0));
                } else if (operator.equals("a")) {
                    // "a" (and) 演算子
                    for (int i = 0; i < params.length(); i++) {
                        // Stops at the first false child, so an empty and-list returns true.
                        if (!checkCondition(params.get(i))) {
                            return false;
                        }
                    }
                    return true;
                } else if (operator.equals("o")) {
                    // "o" (or) 演算子
                    for (int i = 0; i < params.length(); i++) {
                        // Stops at the first true child, so an empty or-list returns false.
                        if (checkCondition(params.get(i))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    throw new JSONException("unsupported operator: " + operator);
                }
            } catch (final JSONException e) {
                // 条件の解釈に失敗した場合は false を返す
                return false;
            }
        }
        return false;
    }

    /**
     * 指定された広告と形式について、必要なアセットが得られているかチェックします
     * @param ad 広告
     * @param adFormat 形式
     * @param slotId 広告枠 ID
     * @return 問題ないと判断された場合は true, アセットが不足していると考えられた場合は false
     */
    private static boolean hasRequiredAssets(final Ad ad, final FiveAdFormat adFormat, final String slotId) {
        // Each format needs its own creative variant for the slot and, for most formats, a
        // compatible ad size; formats not in the switch pass once the slot has a creative.
        final AdSize adSz = ad.adSize;
        final AdCreative creativeOnCreative = Ad.getCreative(ad, slotId);
        if (creativeOnCreative == null) {
            return false;
        }
        switch (adFormat) {
            case BOUNCE:
                if (creativeOnCreative.bounce == null) {
                    return false;
                }
                // Bounce accepts the four fixed sizes 320x180, 640x360, 300x250 and 600x500.
                if (adSz.type != AdSize.AdSizeType.W320_H180 &&
                        adSz.type != AdSize.AdSizeType.W640_H360 &&
                        adSz.type != AdSize.AdSizeType.W300_H250 &&
                        adSz.type != AdSize.AdSizeType.W600_H500) {
                    return false;
                }
                break;
            case W320_H180:
                if (creativeOnCreative.w320h180 == null) {
                    return false;
                }
                // Only 320x180 and its double 640x360 match this format.
                if (adSz.type != AdSize.AdSizeType.W320_H180 &&
                        adSz.type != AdSize.AdSizeType.W640_H360) {
                    return false;
                }
                break;
            case W300_H250:
                if (creativeOnCreative.w300h250 == null) {
                    return false;
                }
                if (adSz.type != AdSize.AdSizeType.W300_H250 &&
                        adSz.type != AdSize.AdSizeType.W600_H500) {
                    return false;
                }
                break;
            case IN_FEED:
                if (creativeOnCreative.inFeed == null) {
                    return false;
                }
                // In-feed takes any size except free size.
                if (adSz.type == AdSize.AdSizeType.FREE_SIZE) {
                    return false;
                }
                break;
            case INTERSTITIAL_PORTRAIT:
                if (creativeOnCreative.portrait == null) {
                    return false;
                }
                // A variable-size ad must also carry a portrait video, and free size is rejected
                // either way.
                if (ad.adSize.isVariable()) {
                    if (creativeOnCreative.portrait.video == null) {
                        return false;
                    }
                }
                if (adSz.type == AdSize.AdSizeType.FREE_SIZE) {
                    return false;
                }
                break;
            case INTERSTITIAL_LANDSCAPE:
                if (creativeOnCreative.landscape == null) {
                    return false;
                }
                if (adSz.type != AdSize.AdSizeType.W320_H180 &&
                        adSz.type != AdSize.AdSizeType.W640_H360 &&
                        adSz.type != AdSize.AdSizeType.W300_H250 &&
                        adSz.type != AdSize.AdSizeType.W600_H500) {
                    return false;
                }
                break;
            // Custom layout and video reward check only that the creative variant exists, not the
            // ad size.
            case CUSTOM_LAYOUT:
                if (creativeOnCreative.customLayout == null) {
                    return false;
                }
                break;
            case VIDEO_REWARD:
                if (creativeOnCreative.videoReward == null) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * An ad without tracker settings or a partner code can play at once; otherwise it waits until
     * the tracker bridge state is STARTED.
     */
    private static boolean isPlayable(final Ad ad) {
        if (ad.moatSettings == null || ad.moatSettings.config == null) {
            return true;
        } else {
            if (ad.moatSettings.config.partnerCode == null) {
                return true;
            } else {
                return MoatTrackerBridge.getState() == MoatStateConstants.STARTED;
            }
        }
    }

    private final Context context;
    private final FiveAdConfig config;
    private final Random random;
    /**
     * Holds per-ad times before which the ad must not be selected again.
     */
    private final AdLoadTimeStore loadTimeStore;
    /**
     * Reports whether enough of an ad's asset data is buffered.
     */
    private final AssetCache adStatusChecker;
    /**
     * Counts the players currently using an ad, compared against its impression cap.
     */
    private final PlayerRegistry impressionCounter;

    AdSelector(
            final Context context,
            final FiveAdConfig config,
            final Random random,
            final AdLoadTimeStore loadTimeStore,
            final AssetCache adStatusChecker,
            final PlayerRegistry impressionCounter
    ) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.loadTimeStore = loadTimeStore;
        this.adStatusChecker = adStatusChecker;
        this.impressionCounter = impressionCounter;
    }

    /**
     * Returns null when the slot may load, otherwise the reason: no media config, suppression, or
     * no config listing this slot for this format. The first config naming both the slot and the
     * format decides.
     */
    @Nullable
    @Override
    public final ErrorCode checkSlot(
            final String slotId,
            final FiveAdFormat adFormat,
            @Nullable final MediaConfig adStrategyHolder
    ) {
        if (adStrategyHolder == null) {
            return ErrorCode.EMPTY_MEDIA_CONFIG;
        }
        for (final MediaSlotConfig slotConfig : adStrategyHolder.slotConfigs) {
            if (!slotConfig.formats.contains(adFormat)) {
                continue;
            }
            if (!slotConfig.slotId.equals(slotId)) {
                continue;
            }
            // nextDouble is in [0, 1), so a rate of 0.25 suppresses about one check in four, 0
            // never suppresses and 1 always does; each call draws afresh.
            if (random.nextDouble() < slotConfig.suppressRate) {
                return ErrorCode.SUPPRESSED;
            }
            return null;
        }
        return ErrorCode.BAD_SLOT_ID;
    }

    /**
     * The ad must be unexpired (an expiry equal to now still passes), pass its condition, and have
     * a creative whose id equals some asset's type.
     */
    @Override
    public final boolean isDisplayable(final Ad ad, final long nowMs) {
        if (ad.expiryTime < nowMs) {
            return false;
        }
        if (ad.condition != null && !checkCondition(ad.condition)) {
            return false;
        }

        // いずれかのクリエイティブに対応するアセットがあれば表示可能
        for (final AdCreative creative : ad.creatives) {
            boolean isMatch = false;
            for (final AdAsset asset : ad.assets) {
                if (asset.type == creative.creativeId.intValue()) {
                    isMatch = true;
                    break;
                }
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the ad fits the slot regardless of time or cache state: condition, tracker
     * state, then a slot creative and the format's asset and size rules.
     */
    @Override
    public final boolean isAdUsable(final Ad ad, final String slotId, final FiveAdFormat adFormat) {
        if (ad.condition != null && !checkCondition(ad.condition)) {
            return false;
        }
        // 再生できるかどうかチェックする
        if (!isPlayable(ad)) {
            return false;
        }
        // 広告と広告枠が整合しているかどうかを確認する
        final AdCreative creativeOnSlot = Ad.getCreative(ad, slotId);
        if (creativeOnSlot == null) {
            return false;
        }
        if (!hasRequiredAssets(ad, adFormat, slotId)) {
            return false;
        }
        return true;
    }

    /**
     * Adds runtime limits to isAdUsable in a fixed order, returning false at the first one that
     * fails.
     */
    @Override
    public final boolean isAdSelectable(final Ad ad, final String slotId, final FiveAdFormat format, final long nowMs) {
        if (!isAdUsable(ad, slotId, format)) {
            return false;
        }

        if (!adStatusChecker.hasEnoughBuffer(ad)) {
            return false;
        }

        // 有効期限をチェック
        if (ad.expiryTime < nowMs) {
            return false;
        }

        // Null or empty time ranges mean no window limit; ranges are half-open, so with start 1000
        // and end 2000 a time of 2000 falls outside.
        if (ad.timeRanges != null && ad.timeRanges.size() > 0) {
            boolean timeMatch = false;
            for (final TimeRange timeRange : ad.timeRanges) {
                if (timeRange.start <= nowMs && nowMs < timeRange.end) {
                    timeMatch = true;
                    break;
                }
            }
            if (!timeMatch) {
                return false;
            }
        }

        // The format must also be enabled in the config given to the constructor.
        if (!config.formats.contains(format)) {
            return false;
        }

        // A listed exclusion wins; a null allow list admits every slot.
        if (ad.excludedSlotIds != null && ad.excludedSlotIds.contains(slotId)) {
            return false;
        }
        if (ad.allowedSlotIds != null && !ad.allowedSlotIds.contains(slotId)) {
            return false;
        }

        // With a cap of 2, two active players block selection; a cap of 0 always blocks it.
        if (impressionCounter.countActivePlayers(ad) >= ad.maxImpressions) {
            return false;
        }

        // A stored time later than now blocks the ad; once now reaches that time, or when there is
        // no entry, the ad may be chosen.
        final Long blockUntilNext = loadTimeStore.getLoadTime(ad.adId);
        if (blockUntilNext != null) {
            if (blockUntilNext > nowMs) {
                return false;
            }
        }
        return true;
    }
}
