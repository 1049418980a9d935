/*
 * Places the elements of a layout config (text, images, frame sequences, HTML, progress bars,
 * count circles and the shared movie view) inside this frame, scaling each element's design
 * coordinates from the layout's width and height to the container size passed in. layoutElements
 * does the work: it detaches every built view, sorts elements by zOrder, skips those whose
 * condition fails at the given playback position, and builds each non-movie view once, keeping it
 * in viewsByElement for later passes. Time updates, changed measure specs and adding the movie
 * view all lead back to layoutElements. Taps are matched against hit areas with the same scaling
 * and conditions, and the highest priority wins. HTML elements throw unless attachMovieView has
 * stored a non-null HTML click callback, and setLayoutConfig drops the cache and pending frame
 * ticks.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.custom_layout.Condition;
import com.elvovia.ad.internal.ad.custom_layout.CropRect;
import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.ElementType;
import com.elvovia.ad.internal.ad.custom_layout.HitArea;
import com.elvovia.ad.internal.ad.custom_layout.ImageSequence;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.TextConfig;
import com.elvovia.ad.internal.ad.custom_layout.TimeCondition;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// カスタムレイアウトの各コンポーネント(テキスト,画像,動画など)を配置するビュー
class CustomLayoutView extends FrameLayout implements SizeListener, MovieContainer {

    private static final String TAG = "com.elvovia.ad.cl";

    // レイアウトのコンテンツをクリックされたとき呼ばれるリスナー
    interface OnLayoutClickListener {
        void onLayoutClick(HitArea clickedHitArea, int position);
    }

    /**
     * Views built by layoutElements, keyed by their element. The movie view is never stored here,
     * so clearing this never touches the movie. setLayoutConfig empties it.
     */
    private final HashMap<ElementConfig, View> viewsByElement = new HashMap<>();
    /**
     * Main-looper handler that carries every frame tick; setLayoutConfig removes all its pending
     * posts at once.
     */
    private final Handler mHandler;
    /**
     * Image sequences that reached a frame while this view was detached; attaching it goes on
     * with them.
     */
    private final List<Runnable> stoppedSequences = new ArrayList<>();
    private final Context context;
    /**
     * Asset cache taken from the session manager; frames, images, progress bars and HTML content
     * are read through it.
     */
    private final AssetCache resourceLoader;

    /**
     * Its width and height are the design units that every element and hit area is scaled from.
     * While it is null, layout, hit testing and taps do nothing.
     */
    @Nullable // setLayoutConfig で変更される
    LayoutConfig layout;
    @Nullable // attachMovieView で設定される
    private HtmlAd.Callback htmlClickCallback;
    /**
     * Set by attachMovieView; count circle views receive its ad's layout config.
     */
    private AdHolder2 viewConfig;
    // ユーザによるビューのスワイプ動作、タップの検知
    @Nullable
    private SwipeDismissListener.SwipeListener touchListener;
    // 参照で使う動画ビュー
    @Nullable
    AdViewBase2 movieView;
    // 広告イベントのリスナー
    AdEventListener adListener;
    /**
     * Last width and height MeasureSpecs passed to onMeasure. They are compared whole, mode and
     * size together, to decide whether to lay out again, and both start at 0.
     */
    private int measuredWidth;
    private int measuredHeight;

    CustomLayoutView(final Context context) {
        this(context, AdSdk.getInstance().sessionManager);
    }

    CustomLayoutView(final Context context, final AdSessionManager adSessionManager) {
        super(context);
        this.context = context;
        mHandler = new Handler(Looper.getMainLooper());
        resourceLoader = adSessionManager.assetCache;
    }

    /**
     * Builds a visible web view for an HTML element, with clicks routed to the callback stored by
     * attachMovieView. When that callback is null, the check throws before any web view is
     * created.
     */
    private WebView createHtmlView(FormatConfig config) {
        if (htmlClickCallback == null) {
            throw new RuntimeException("mHtmlClickCallback must not be null");
        }

        WebView mWebView = new WebView(context);
        // click callback is from attachMovieView
        HtmlAd.setupWebView(mWebView, resourceLoader, config, null, htmlClickCallback);
        mWebView.setVisibility(View.VISIBLE);
        return mWebView;
    }

    /**
     * Returns null for an empty sequence, so the element is skipped. Otherwise one frame is shown
     * per tick, every sequence.interval ms. Each frame is decoded on first use and kept in
     * imageViews for later loops. The first tick runs before the container is returned.
     * Ticks pause while this view is detached and end when the layout config is replaced.
     */
    private FrameLayout createImageSequence(final ImageSequence sequence) {
        // The null is not cached, so each later layout pass calls this again for the same element.
        if (sequence.images.size() == 0) {
            return null;
        }
        final FrameLayout container = new FrameLayout(context);

        // Each sequence gets its own task, holding its own decoded frames and cursor. The task
        // reposts itself, so one instance drives the whole sequence.
        final class PeriodicTask extends SafeTask {

            final ImageView[] imageViews = new ImageView[sequence.images.size()];
            int index = 0;

            @Override
            void execute() {
                // A frame that is not built yet is loaded now. When its file is not fully cached
                // or does not decode, the tick returns before the reschedule step, so no later
                // tick is posted and the frame already shown stays up.
                ImageView imageView = imageViews[this.index];
                if (imageView == null && sequence.images.size() > this.index) {
                    AdResource imageResource = sequence.images.get(this.index);
                    CachedFile entry = resourceLoader.getEntry(imageResource);
                    if (entry == null || !entry.isFullyCached()) {
                        return;
                    }
                    Result<Bitmap> mBitmap = BitmapFactoryUtil.decodeFile(entry);
                    if (!mBitmap.success) {
                        return;
                    }
                    imageView = new ImageView(context);
                    imageView.setImageBitmap(mBitmap.value);
                    imageViews[this.index] = imageView;
                }
                for (int i = 0; i < container.getChildCount(); ++i) {
                    ViewUtil2.removeFromParent(container.getChildAt(i));
                }
                container.addView(imageView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                // Example with 3 images: after index 2 is shown the cursor becomes 3. With loop it
                // wraps to 0 and ticking goes on; without loop, 3 is past the end, nothing is
                // posted and the last frame stays.
                this.index++;
                if (this.index >= sequence.images.size()) {
                    if (sequence.loop) {
                        this.index = 0;
                    }
                }
                if (this.index < sequence.images.size()) {
                    // With no window token the task is parked in stoppedSequences instead of being
                    // posted, and onAttachedToWindow posts it again.
                    if (getWindowToken() != null) {
                        mHandler.postDelayed(this, sequence.interval);
                    } else {
                        stoppedSequences.add(this);
                    }
                }
            }
        }

        (new PeriodicTask()).run();
        return container;
    }

    /**
     * Returns null when ViewUtil2 yields no view, so layoutElements retries on a later pass. A
     * built view stretches to the element box regardless of aspect ratio.
     */
    private ImageView createImageView(final AdResource imageResource) {
        ImageView view = ViewUtil2.createImageView(context, resourceLoader, imageResource);
        if (view == null) {
            return null;
        }
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    private TextView createTextView(final TextConfig textConfig) {
        int textLayoutGravity;
        String text = textConfig.text.replace("<br>", "\n");
        // Only CENTER, START and END are accepted; any other gravity throws.
        switch (textConfig.gravity) {
            case CENTER:
                textLayoutGravity = Gravity.CENTER;
                break;
            case START:
                textLayoutGravity = Gravity.START;
                break;
            case END:
                textLayoutGravity = Gravity.END;
                break;
            default: {
                throw new RuntimeException("Unsupported gravity " + textConfig.gravity);
            }
        }
        // The final argument is true exactly when the text config has no padding; layoutElements
        // finishes the padded case.
        return ViewUtil2.createTextView(context,
                                        text, textConfig.width, textConfig.height,
                                        textLayoutGravity, textConfig.color,
                                        textConfig.padding == null);
    }

    // Condition を満たしているかどうかをチェックする。
    private boolean isConditionMet(int timeMs, Condition condition) {
        // With no movie view no condition can hold, so every conditioned element and hit area
        // stays off until attachMovieView sets one.
        if (movieView == null) {
            return false;
        }
        // A missing time part adds no time restriction; the sound and playing parts below are
        // checked either way.
        if (condition.time != null) {
            TimeCondition t = condition.time;
            switch (condition.time.type) {
                case AFTER_VIEW_THROUGH: {
                    if (!movieView.isCompleted()) {
                        return false;
                    }
                    break;
                }
                case ALL_TIME: {
                    break;
                }
                case BEFORE_VIEW_THROUGH: {
                    if (movieView.isCompleted()) {
                        return false;
                    }
                    break;
                }
                // A half-open window from start to end: start 1000 and end 5000 match timeMs 1000
                // through 4999. A null end leaves it open-ended, and a null start never matches.
                case START_END: {
                    if (t.start == null) {
                        return false;
                    }
                    if (timeMs < t.start) {
                        return false;
                    }
                    if (t.end != null && t.end <= timeMs) {
                        return false;
                    }
                    break;
                }
                // Matches from start until the movie completes; a null start never matches.
                case START_MS_TO_BEFORE_VIEW_THROUGH: {
                    if (t.start == null) {
                        return false;
                    }
                    if (timeMs < t.start) {
                        return false;
                    }
                    if (movieView.isCompleted()) {
                        return false;
                    }
                    break;
                }
                // Any unlisted time type fails the condition, as do unlisted sound and playing
                // values below.
                default:
                    return false;
            }
        }
        // Sound gate: ONLY_WHEN_DISABLED needs sound off, and ONLY_WHEN_ENABLED needs it on.
        switch (condition.enabled) {
            case ALWAYS:
                break;
            case ONLY_WHEN_DISABLED: {
                if (movieView.isSoundEnabled()) {
                    return false;
                }
                break;
            }
            case ONLY_WHEN_ENABLED: {
                if (!movieView.isSoundEnabled()) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        switch (condition.playing) {
            case ALWAYS:
                break;
            case ONLY_WHEN_PAUSED: {
                if (movieView.isPlaying()) {
                    return false;
                }
                break;
            }
            case ONLY_WHEN_PLAYING: {
                if (!movieView.isPlaying()) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns the crop of the first MOVIE element that has movie content, or null when none does.
     * layoutElements sorts the element list in place, so after a layout pass this is the first
     * such element by zOrder.
     */
    private static CropRect findMovieCrop(final LayoutConfig mLayout) {
        for (ElementConfig config : mLayout.elements) {
            if (config.content.type == ElementType.MOVIE) {
                if (config.content.movie != null) {
                    CropRect cropRect = config.content.movie.cropRect;
                    return cropRect;
                }
            }
        }
        return null;
    }

    /**
     * Hit area coordinates are in design units and are scaled per axis to view pixels before they
     * are compared with the touch point, edges included. Example: layout width 320 on a 640 px
     * wide view gives xRatio 2, so an area at x 10 with width 50 covers touch x 20 to 120. Of the
     * areas that contain the point and whose condition holds, the strictly highest priority wins,
     * so ties keep the earliest in the list.
     */
    @Nullable
    final HitArea findHitAction(int timeMs, List<HitArea> hitAreas, float x, float y) {
        if (layout == null) {
            return null;
        }
        if (movieView == null) {
            return null;
        }
        double xRatio = (double)this.getWidth() / layout.width;
        double yRatio = (double)this.getHeight() / layout.height;
        HitArea matchedHit = null;
        for (HitArea hit : hitAreas) {
            if (hit.condition != null) {
                if (!isConditionMet(timeMs, hit.condition)) {
                    continue;
                }
            }
            if (xRatio * hit.x <= x && x <= xRatio * (hit.x + hit.width) &&
                    yRatio * hit.y <= y && y <= yRatio * (hit.y + hit.height)) {
                if (matchedHit == null || matchedHit.priority < hit.priority) {
                    matchedHit = hit;
                }
            }
        }
        return matchedHit;
    }

    /**
     * Forwards the time to each cached view that is itself a SizeListener, then lays out again so
     * conditioned elements appear or vanish as playback moves.
     */
    @Override
    public final void onTimeUpdate(int timeMs, int durationMs) {
        for (Map.Entry<ElementConfig, View> item : viewsByElement.entrySet()) {
            if (item.getValue() instanceof SizeListener) {
                SizeListener ve = (SizeListener) item.getValue();
                ve.onTimeUpdate(timeMs, durationMs);
            }
        }
        layoutElements(timeMs, getWidth(), getHeight());
    }

    /**
     * Returns without change while there is no layout or either size is 0, so a view that is not
     * yet sized keeps its current children.
     */
    final void layoutElements(int position, int containerWidth, int containerHeight) {
        if (layout == null) {
            return;
        }
        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }
        // 条件によって表示するコンポーネントが変わるが、一度作ったViewは使いまわす。
        for (View view : viewsByElement.values()) {
            // Detaching all cached views first means only elements whose condition holds now are
            // added back. The movie view is not cached and stays attached.
            ViewUtil2.removeFromParent(view);
        }
        final LayoutConfig mLayout = layout;
        // Sorts the config's own list in place by ascending zOrder, so views added later, with
        // higher zOrder, draw above earlier ones.
        Collections.sort(mLayout.elements, new Comparator<ElementConfig>() {
            @Override
            public final int compare(final ElementConfig o1, final ElementConfig o2) {
                return o1.zOrder - o2.zOrder;
            }
        });
        for (ElementConfig config : mLayout.elements) {
            if (config.condition != null) {
                if (!isConditionMet(position, config.condition)) {
                    continue;
                }
            }
            // A null means the view was never built or its build returned null, so building is
            // tried again.
            View view = viewsByElement.get(config);
            if (view == null) {
                switch (config.content.type) {
                    case TEXT: {
                        if (config.content.text != null) {
                            view = createTextView(config.content.text);
                        }
                        break;
                    }
                    case IMAGE: {
                        if (config.content.image != null) {
                            view = createImageView(config.content.image);
                        }
                        break;
                    }
                    case MOVIE: {
                        // The movie is used only while it is a child of this view. Since it is
                        // never cached, this branch runs on every pass. Calling bringToFront after
                        // lower zOrder views were re-added, but before higher ones are, puts the
                        // movie at its own zOrder.
                        if (movieView != null 
                            && movieView.getParent() == this) {
                            movieView.bringToFront();
                            view = movieView;
                        }
                        break;
                    }
                    case HTML: {
                        if (config.content.html != null) {
                            view = createHtmlView(config.content.html);
                        }
                        break;
                    }
                    case ANIMATED_IMAGE: {
                        if (config.content.animatedImage != null) {
                            view = createImageSequence(config.content.animatedImage);
                        }
                        break;
                    }
                    case PROGRESS_BAR: {
                        if (config.content.progressBar != null) {
                            view = new ProgressBarView(context, resourceLoader,
                                    config.content.progressBar);
                        }
                        break;
                    }
                    case COUNT_CIRCLE: {
                        if (config.content.countCircle != null) {
                            view = new CountCircleView(context, config.content.countCircle,
                                                       viewConfig.ad.layoutConfig);
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (view != null) {
                    if (config.content.type != ElementType.MOVIE) {
                        // ContentType が MOVIEの場合はCACHEに保存しない。
                        viewsByElement.put(config, view);
                    }
                }
            }
            if (view != null) {
                // Integer scaling that multiplies before dividing: width 100 in a 320 wide layout
                // on a 1080 px view gives 100 * 1080 / 320 = 337, truncated.
                int viewWidth = config.width * containerWidth / mLayout.width;
                boolean noBoundingBox = false;

                if (config.content.type == ElementType.TEXT) {
                    TextView textView = (TextView) view;
                    TextConfig textConfig = config.content.text;
                    if(textConfig == null) {
                        continue;
                    }
                    // Padding and text size are design units scaled by the width ratio only, like
                    // x and width.
                    Float padding = textConfig.padding == null ? null :
                            (float) textConfig.padding * containerWidth / mLayout.width;
                    // With padding, the view wraps its width, centers vertically and aligns START,
                    // END or else CENTER. Without padding it takes the scaled element width.
                    if (padding != null) {
                        textView.setPadding(padding.intValue(), 0, padding.intValue(), 0);
                        int gravity = Gravity.CENTER;
                        switch (textConfig.gravity) {
                            case START:
                                gravity = Gravity.START;
                                break;
                            case END:
                                gravity = Gravity.END;
                                break;
                            default:
                                break;
                        }
                        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
                        noBoundingBox = true;
                    }

                    Float textSize = textConfig.textSize == null ? null :
                            (float) textConfig.textSize * containerWidth / mLayout.width;
                    if (textSize != null) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }

                // Height and top use the height ratio while width and left use the width ratio, so
                // elements stretch when the view's aspect differs from the design.
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        noBoundingBox ?
                                FrameLayout.LayoutParams.WRAP_CONTENT : viewWidth,
                        config.height * containerHeight / mLayout.height);
                params.leftMargin = config.x * containerWidth / mLayout.width;
                params.topMargin = config.y * containerHeight / mLayout.height;
                // The movie view is already a child, so only its params are replaced. The other
                // views were detached above and are added back here in zOrder.
                if (config.content.type == ElementType.MOVIE) {
                    view.setLayoutParams(params);
                } else {
                    addView(view, params);
                }
            }
        }
    }

    /**
     * Adds the movie as a child first, since layoutElements only places a movie that is a child of
     * this view. When a layout is set, it applies the layout's crop and lays out at the movie's
     * current position straight away.
     */
    @Override
    public final void addMovieView(AdViewBase2 movieView) {
        addView(movieView);
        if (layout != null) {
            movieView.setCrop(findMovieCrop(layout));
            layoutElements(movieView.getCurrentPosition(), getWidth(), getHeight());
        }
    }

    /**
     * Stores the movie, config and callbacks that the other methods read, and routes touches
     * through a SwipeDismissListener whose tap handler does the hit test. It must run before any
     * HTML or count circle element is built.
     */
    final void attachMovieView(AdViewBase2 movieView, AdHolder2 viewConfig,
            @Nullable HtmlAd.Callback htmlClickCallback,
            final OnLayoutClickListener clickCallback,
            @Nullable SwipeDismissListener.SwipeListener touchListener) {
        this.movieView = movieView;
        this.viewConfig = viewConfig;
        this.htmlClickCallback = htmlClickCallback;
        this.touchListener = touchListener;

        setClickable(true);
        final SwipeDismissListener.TapListener clickListener = new SwipeDismissListener.TapListener() {
            @Override
            public final void onTap(final float x, final float y) {
                if (layout == null) {
                    return;
                }
                if (CustomLayoutView.this.movieView == null) {
                    return;
                }
                // The tap is tested at the movie's current position, so time-conditioned areas
                // match what is on screen. With no match, adListener gets onMiss if set, and the
                // click listener is not called.
                final int timeMs = CustomLayoutView.this.movieView.getCurrentPosition();
                HitArea hit = findHitAction(timeMs, layout.hitAreas, x, y);
                if (hit == null) {
                    if (CustomLayoutView.this.adListener != null) {
                        CustomLayoutView.this.adListener.onMiss();
                    }
                    return;
                }
                clickCallback.onLayoutClick(hit, timeMs);

            }
        };
        setOnTouchListener(new SwipeDismissListener(this, clickListener, touchListener));
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Nothing is laid out here: the cached views are detached and dropped and all posted ticks are
     * removed, so the next layoutElements builds the new layout's views from scratch. The movie
     * crop is updated at once when a movie is set.
     */
    final void setLayoutConfig(final LayoutConfig config) {
        layout = config;
        // レイアウト設定時にセットアップ
        if (movieView != null) {
            movieView.setCrop(findMovieCrop(config));
        }
        for (Map.Entry<ElementConfig, View> entry : viewsByElement.entrySet()) {
            ViewUtil2.removeFromParent(entry.getValue());
        }
        viewsByElement.clear();
        // The old elements' image sequences stop.
        mHandler.removeCallbacksAndMessages(null);
        // Parked ticks are dropped too, so attaching later does not restart the old layout's
        // sequences.
        stoppedSequences.clear();
    }

    /**
     * Reposts each tick that was parked while detached. Since the cursor moved before parking,
     * each sequence resumes with its next frame.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (Runnable sequence : stoppedSequences) {
            mHandler.post(sequence);
        }
        stoppedSequences.clear();
    }

    /**
     * Takes the touch from child views when it lands on an active hit area or when a swipe
     * listener is set, so this view's touch listener sees it. Without a layout or movie, or after
     * a reported error, children keep the event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        try {
            if(layout == null || movieView == null) {
                return false;
            }
            int timeMs = movieView.getCurrentPosition();
            HitArea action = findHitAction(timeMs, layout.hitAreas, e.getX(), e.getY());
            return action != null || touchListener != null;
        } catch (Throwable t) {
            ErrorReporter.reportError(t);
        }
        return false;
    }

    // MeasureSpec が変わったときだけコンポーネントを配置し直す。
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (measuredWidth != widthMeasureSpec || measuredHeight != heightMeasureSpec) {
                measuredWidth = widthMeasureSpec;
                measuredHeight = heightMeasureSpec;
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // Sizes come from the specs because super.onMeasure has not run yet. Without a
                // movie the position is 0, though every conditioned element is then hidden, since
                // isConditionMet needs a movie.
                layoutElements(movieView != null ? movieView.getCurrentPosition() : 0, width, height);
            }
        } catch (Throwable t) {
            ErrorReporter.reportError(t);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
