/*
 * Shows an HTML creative in a WebView inside contentLayout, with corner buttons layered over it.
 * buildHtml fills the template in formatConfig with file URLs of cached assets and with macro
 * URLs. setupWebView wraps that template in a page and routes taps on the macro URLs to a
 * Callback, and load wires that Callback to AdController events. load must run before show, since
 * show returns early while webView is null. show scales and attaches the WebView and the buttons,
 * and release detaches them and destroys the WebView.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.creative.layout.ButtonConfig;
import com.elvovia.ad.internal.ad.creative.layout.ButtonPosition;
import com.elvovia.ad.internal.ad.creative.layout.DisplayTiming;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

import java.util.HashMap;
import java.util.Map;

class HtmlAd implements AdView {
    private final Context context;
    private final AssetCache assetCache;
    private final AdHolder2 sizedAd;
    private final AdViewLayout screenInfo;
    private final MovieAdView adUnit;
    private final FrameLayout contentLayout;
    private final FrameLayout overlayLayout;
    private final AdController eventReporter;
    private final FormatConfig formatConfig;

    /**
     * Created by load and null until then; show returns early and release skips destroy while it
     * is null.
     */
    private @Nullable WebView webView;
    /**
     * Returned by getLayout; like the other button views it is created anew on each show and stays
     * set after release.
     */
    private @Nullable FrameLayout bottomRightView;

    private @Nullable View topRightView;
    private @Nullable View topLeftView;

    HtmlAd(
            Context context,
            AssetCache assetCache,
            AdHolder2 sizedAd,
            AdViewLayout screenInfo,
            MovieAdView adUnit,
            FrameLayout contentLayout,
            FrameLayout overlayLayout,
            AdController eventReporter,
            FormatConfig formatConfig) {
        this.context = context;
        this.assetCache = assetCache;
        this.sizedAd = sizedAd;
        this.screenInfo = screenInfo;
        this.adUnit = adUnit;
        this.contentLayout = contentLayout;
        this.overlayLayout = overlayLayout;
        this.eventReporter = eventReporter;
        this.formatConfig = formatConfig;
    }

    /**
     * Replacements run in order over formatConfig.html; a placeholder whose asset has no cached
     * path stays in the text unchanged, so {{image}} remains literal when mainResource is not
     * cached.
     */
    private static String buildHtml(AssetCache assetCache, FormatConfig formatConfig, @Nullable AdResource
            mainResource) {
        // HTMLの置換を行います。{{image}} と {{resource:...}} はキャッシュ済みファイルのurlへ、
        // 各種 -url マクロはWebViewClientで捕捉するurlへ置換します。

        String html = formatConfig.html;

        String imageLocalPath = assetCache.getCachedPath(mainResource);
        if (imageLocalPath != null) {
            html = html.replace("{{image}}", "file://" + imageLocalPath);
        }
        html = html.replace("{{install-url}}", "https://macro.ad-sdk.example/click");
        html = html.replace("{{back-url}}", "https://macro.ad-sdk.example/close");
        html = html.replace("{{replay-url}}", "https://macro.ad-sdk.example/replay");
        // The regex keeps the digits through $1, so {{choice2-url}} becomes the choice URL ending
        // in choice2, which shouldOverrideUrlLoading parses back to 2; a token with no digits is
        // not matched and stays as written.
        html = html.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://macro.ad-sdk" +
                ".example/choice$1");
        if (formatConfig.resources != null) {
            for (AdResource r : formatConfig.resources) {
                String resourceUrl = assetCache.getCachedPath(r);
                if (resourceUrl != null) {
                    html = html.replace("{{resource:" + r.name + "}}", "file://" + resourceUrl);
                }
            }
        }
        return html;
    }

    interface Callback {
        void onClick();

        void onAnswer(int choice);

        void onError(Throwable err);

        void onClose();
    }

    static void setupWebView(
            WebView webView,
            AssetCache assetCache,
            FormatConfig formatConfig,
            @Nullable AdResource mainResource,
            Callback callback) {
        // The viewport is fixed at formatConfig.width pixels; with the wide viewport and overview
        // mode set below, the page lays out at that width and is scaled to fit the view size that
        // show computes.
        String html = "<html><head><meta charset='utf-8' />"
                + String.format("<meta name='viewport' content='width=%dpx' />", formatConfig.width)
                + "</head><body style='margin:0;padding:0'>"
                + buildHtml(assetCache, formatConfig, mainResource)
                + "</body></html>";
        WebSettings web_settings = webView.getSettings();
        web_settings.setJavaScriptEnabled(true);
        web_settings.setUseWideViewPort(true);
        web_settings.setLoadWithOverviewMode(true);
        web_settings.setSupportZoom(false);
        webView.setBackgroundColor(Color.WHITE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        // Kept hidden while the page loads; show makes it visible.
        webView.setVisibility(View.GONE);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Returning true consumes long presses, so the WebView's default long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // disable the on-long-click action.
                return true;
            }
        });


        // hook clicks for special redirect scheme, see: buildHtml
        // WebViewClient でoverrideする。
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Returning true for a macro URL stops the WebView from navigating to it; any
                    // other URL falls through to return false and loads normally.
                    if (url.equals("https://macro.ad-sdk.example/click")) {
                        callback.onClick();
                        return true;
                    } else if (url.equals("https://macro.ad-sdk.example/close")) {
                        callback.onClose();
                        return true;
                    } else if (url.startsWith("https://macro.ad-sdk.example/choice")) {
                        // If the suffix is not a number, onError is reported and onAnswer is
                        // still called, with -1.
                        int choice = -1;
                        try {
                            // Every occurrence of the prefix is stripped and the rest must be a
                            // bare integer, so "choice3" gives 3, while anything after the digits,
                            // such as a query string, fails to parse.
                            choice = Integer.parseInt(url.replace(
                                    "https://macro.ad-sdk.example/choice",
                                    ""));
                        } catch (Throwable e) {
                            callback.onError(e);
                        }
                        callback.onAnswer(choice);
                        return true;
                    }
                    return false;
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                    return true;
                }
            }
        });
        // Loading starts here even though the view stays GONE until show.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void load() {
        webView = new WebView(context);
        // The Callback turns macro taps into AdController events, each stamped with the player
        // position from adUnit at the moment of the tap.
        HtmlAd.setupWebView(webView, assetCache, formatConfig, sizedAd.ad.resource, new Callback() {
            @Override
            public void onAnswer(int choice) {
                // 回答アンケート用のボタンを消します。
                ViewUtil2.removeFromParent(topLeftView);
                // Nulled after detaching, so release no longer refers to this view.
                topLeftView = null;
                int currentTime = adUnit.getCurrentPosition();
                // With no loaded ad in the controller, an assertion error is reported and no
                // beacon is sent.
                if (eventReporter.loadedAd.get() == null) {
                    eventReporter.reportError(ErrorCode.ASSERTION_ERROR, currentTime,
                            AdController.TAG + ": sizedAd is null on onAnswer()");
                    return;
                }
                Map<String, String> params = new HashMap<>();
                // The choice is sent as a string under "ch", so a choice that failed to parse goes
                // out as "-1".
                params.put("ch", String.valueOf(choice));
                eventReporter.sendBeacon(BeaconType.QUESTIONNAIRE, currentTime, null, params);
            }

            @Override
            public void onClick() {
                eventReporter.onAdClick(adUnit.getCurrentPosition());
            }

            @Override
            public void onError(Throwable err) {
                // 何か不測の事態が発生している。内容からサーバーサイドが提供しているHTML広告に不備があった可能性が高い?
                eventReporter.reportError(ErrorCode.HTML_CONTENT_ERROR, adUnit.getCurrentPosition(),
                        Log.getStackTraceString(err));
            }

            @Override
            public void onClose() {
                eventReporter.handleClose(adUnit.getCurrentPosition());
            }
        });
    }

    @Override
    public void show() {
        // load must have run first, or nothing is shown.
        if (null == webView) {
            return;
        }
        // Integer arithmetic that multiplies before dividing: a design width of 300 with margin
        // width 540 and ad width 320 gives 162000 / 320 = 506, the fraction dropped.
        int width = formatConfig.width * screenInfo.margin.width / sizedAd.ad.adSize.width;
        int height = formatConfig.height * screenInfo.margin.height / sizedAd.ad.adSize.height;
        // コンテンツ部分をcenter-insideスタイルで縮小してcontentLayoutへ表示します。
        FrameLayout.LayoutParams wvlp = new FrameLayout.LayoutParams(width, height);
        wvlp.gravity = Gravity.CENTER;

        // start to rendering the HTML contents (including css/js/resources).
        webView.setVisibility(View.VISIBLE);

        // buttonConfig may be null; then only the top-right button can appear, and only for the
        // two interstitial formats.
        ButtonConfig buttonConfig =
                AdViewLayout.selectButtonConfig(sizedAd.format, eventReporter.getAdSettings());

        // ボタンViewを作成して、WebViewの上から重ねて表示します。

        boolean isPortrait = false;
        // Buttons go inside the WebView only for a portrait interstitial whose ad is not wider
        // than it is tall; in every other case they go on overlayLayout.
        if (sizedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            AdSize container_ad_size = sizedAd.ad.adSize;
            isPortrait = container_ad_size.width <= container_ad_size.height;
        }

        // All three button views are created on each show, even when none of them ends up
        // attached.
        topRightView = ViewUtil2.createTopRightView(context, adUnit, eventReporter);
        topLeftView = ViewUtil2.createTopLeftView(context, adUnit, eventReporter);
        bottomRightView = ViewUtil2.createBottomRightView(context, eventReporter);

        boolean learnMore = sizedAd.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE || sizedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;

        boolean topRightEnable = buttonConfig != null && (buttonConfig.topRightDisplay == DisplayTiming.AFTER_VIEW_THROUGH || buttonConfig.topRightDisplay == DisplayTiming.ALL_TIME);
        boolean topLeftEnable = buttonConfig != null && (buttonConfig.topLeftDisplay == DisplayTiming.AFTER_VIEW_THROUGH || buttonConfig.topLeftDisplay == DisplayTiming.ALL_TIME);
        boolean bottomRightEnable = buttonConfig != null && (buttonConfig.bottomRightDisplay == DisplayTiming.AFTER_VIEW_THROUGH || buttonConfig.bottomRightDisplay == DisplayTiming.ALL_TIME);
        // When buttonConfig is null the fallback ratio 0.09375 applies, so a container 1280 px
        // wide gives a 120 px button.
        if (learnMore || topRightEnable) {
            int buttonSize = (int)(screenInfo.containerSize.width *
                    ((buttonConfig != null) ? buttonConfig.topRightRatio
                            : 0.09375));
            // In the portrait case the button is placed within the scaled WebView bounds computed
            // above rather than within the container.
            if(isPortrait) {
                webView.addView(topRightView, ViewUtil2.createButtonLayoutParams(
                        ButtonPosition.TOP_RIGHT, buttonSize, width, height));
            } else {
                overlayLayout.addView(topRightView, ViewUtil2.createOverlayButtonLayoutParams(
                        ButtonPosition.TOP_RIGHT, buttonSize, 0, screenInfo.containerSize.width, screenInfo.containerSize.height
                ));
            }
        }
        // topLeftEnable and bottomRightEnable are true only when buttonConfig is non-null, so
        // reading its ratios here needs no further check.
        if(topLeftEnable) {
            int buttonSize = (int)(screenInfo.containerSize.width * buttonConfig.topLeftRatio);
            if(isPortrait) {
                webView.addView(topLeftView, ViewUtil2.createButtonLayoutParams(
                        ButtonPosition.TOP_LEFT, buttonSize, width, height));
            } else {
                overlayLayout.addView(topLeftView, ViewUtil2.createOverlayButtonLayoutParams(
                        ButtonPosition.TOP_LEFT, buttonSize, 0, screenInfo.containerSize.width, screenInfo.containerSize.height
                ));

            }
        }
        if(bottomRightEnable) {
            int buttonSize = (int)(screenInfo.containerSize.width * buttonConfig.bottomRightRatio);
            if(isPortrait) {
                webView.addView(bottomRightView, ViewUtil2.createButtonLayoutParams(
                        ButtonPosition.BOTTOM_RIGHT, buttonSize, width, height));
            } else {
                // The bottom-right anchor is placement plus margin, the far corner of the ad area,
                // rather than the container size used by the other two buttons.
                overlayLayout.addView(bottomRightView, ViewUtil2.createOverlayButtonLayoutParams(
                        ButtonPosition.BOTTOM_RIGHT, buttonSize, 0, screenInfo.placement.x + screenInfo.margin.width, screenInfo.placement.y + screenInfo.margin.height));
            }
        }

        // In the portrait case the buttons are already children of the WebView, so they move and
        // animate with it.
        contentLayout.addView(webView, wvlp);

        // add animation for the presentation.
        Animation animation = ViewUtil2.createShowAnimation();
        webView.startAnimation(animation);
    }

    @Override
    public void release() {
        // Detaches the views and destroys the WebView; the fields keep their references.
        ViewUtil2.removeFromParent(webView);
        ViewUtil2.removeFromParent(topRightView);
        ViewUtil2.removeFromParent(topLeftView);
        ViewUtil2.removeFromParent(bottomRightView);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public FrameLayout getLayout() {
        // Returns the bottom-right button container, which is null until show has run.
        return bottomRightView;
    }
}
