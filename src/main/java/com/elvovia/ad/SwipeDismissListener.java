/*
 * Turns touches on one view into drag, fling-to-dismiss and tap gestures. While the view is
 * dragged past the touch slop, onTouch translates and fades it. On release it either animates the
 * view away and collapses its height through HeightUpdateListener and DismissEndListener, springs
 * it back, or reports a tap. Gesture state lives in fields between events and is reset on up and
 * cancel. Swipe callbacks are posted to a main-looper Handler while taps are delivered directly,
 * and without a swipe listener no velocity tracker is created, so only taps are handled.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

class SwipeDismissListener implements View.OnTouchListener {

    private static final String TAG = "com.elvovia.ad.do";

    interface SwipeListener {
        void onSwipeStart();
        void onSwipeCancel();
        void onSwipeDismissed();
    }

    interface TapListener {
        void onTap(float x, float y);
    }

    private final long animationDuration;
    final View view;
    final Object tag;
    @Nullable
    final SwipeListener swipeListener;
    @Nullable
    private final TapListener tapListener;
    private final int maxFlingVelocity;
    private final int minFlingVelocity;
    private final int touchSlop;
    final Handler handler;
    /**
     * Raw screen position of the down event; MOVE and UP measure the drag from here.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Last drag distance, added back to each incoming event so its coordinates ignore the view's
     * current translation.
     */
    private float translationX;
    private float translationY;
    /**
     * Set once the drag leaves the touch slop in this gesture; it gates dismissal, spring-back and
     * onSwipeStart.
     */
    private boolean moved;
    /**
     * Part of the drag absorbed by the slop, subtracted from the translation so the view starts
     * moving from where it is.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Non-null only between DOWN and UP or CANCEL, and only when a swipe listener exists.
     */
    private VelocityTracker velocityTracker;

    SwipeDismissListener(final View view_, @Nullable final TapListener tapListener_, @Nullable final SwipeListener swipeListener_) {
        final ViewConfiguration vc = ViewConfiguration.get(view_.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The minimum fling speed is sixteen times the system's scaled minimum, so a fling alone
        // dismisses only at high speed.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view_.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        view = view_;
        this.tag = null;
        tapListener = tapListener_;
        swipeListener = swipeListener_;
        // Bound to the main looper so swipe callbacks run on the UI thread even when posted from
        // animation callbacks.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        try {
            // offset because the view is translated during swipe
            event.offsetLocation(translationX, translationY);
            // Clamped to 1 so the alpha divisions below never divide by zero.
            final int width = Math.max(view.getWidth(), 1);
            final int height = Math.max(view.getHeight(), 1);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    if (swipeListener != null) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                    // Returning false lets the view process the down itself, so its own press and
                    // click handling still works.
                    return false;
                }

                // A cancelled gesture springs the view back and posts onSwipeCancel once that
                // animation ends, even if the drag never passed the slop; the state is then
                // cleared for the next gesture.
                case MotionEvent.ACTION_CANCEL: {
                    if (swipeListener == null || velocityTracker == null) {
                        return false;
                    }

                    view.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(Animator animation) {
                                    handler.post(new SafeTask() {
                                        @Override
                                        final void execute() {
                                            swipeListener.onSwipeCancel();
                                        }
                                    });
                                }
                            });
                    velocityTracker.recycle();
                    velocityTracker = null;
                    translationX = 0;
                    translationY = 0;
                    downRawX = 0;
                    downRawY = 0;
                    moved = false;
                    return false;
                }

                case MotionEvent.ACTION_UP: {
                    // View-relative coordinates, already shifted by the translation, used for the
                    // tap bounds check.
                    final float x = event.getX();
                    final float y = event.getY();

                    boolean handled = false;

                    if (swipeListener != null && velocityTracker != null) {
                        final float deltaX = event.getRawX() - downRawX;
                        final float deltaY = event.getRawY() - downRawY;
                        // Compute velocity
                        velocityTracker.addMovement(event);
                        // Units of 1000 give pixels per second, the same units as the
                        // ViewConfiguration fling limits.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        float absVelocityX = Math.abs(velocityX);
                        float absVelocityY = Math.abs(velocityY);
                        boolean dismiss = false;
                        // A drag of more than half the view's size on either axis dismisses; with
                        // integer halving, a 301-pixel-wide view needs more than 150 pixels.
                        if (Math.abs(deltaX) > width / 2 && moved) {
                            dismiss = true;
                        }
                        if (Math.abs(deltaY) > height / 2 && moved) {
                            dismiss = true;
                        }
                        // Otherwise a fling counts only when both axis speeds lie within the
                        // limits. Example: a drag of -30 in x with an x velocity of -2000 px/s
                        // passes the sign check on x whatever the y direction.
                        if (!dismiss && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                                && minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity && moved) {
                            // dismiss only if flinging in the same direction as dragging
                            dismiss = ((velocityX < 0) == (deltaX < 0)) || ((velocityY < 0) == (deltaY < 0));
                        }
                        // The view flies out to twice the drag distance while fading to
                        // transparent; when that ends its height collapses from its current value
                        // to 1, and DismissEndListener restores it and reports the dismissal.
                        if (dismiss) {
                            // dismiss
                            view.animate()
                                    .translationX(deltaX * 2)
                                    .translationY(deltaY * 2)
                                    .alpha(0)
                                    .setDuration(animationDuration)
                                    .setListener(
                                            new AnimatorListenerAdapter() {
                                                @Override
                                                public final void onAnimationEnd(Animator animator) {
                                                    try {
                                                        if (swipeListener != null) {
                                                            final ViewGroup.LayoutParams lp = view.getLayoutParams();
                                                            final int originalHeight = view.getHeight();

                                                            ValueAnimator heightValueAnimator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
                                                            heightValueAnimator.addListener(new DismissEndListener(SwipeDismissListener.this, lp, originalHeight));
                                                            heightValueAnimator.addUpdateListener(new HeightUpdateListener(SwipeDismissListener.this, lp));

                                                            heightValueAnimator.start();
                                                        }
                                                    }catch(Throwable ex) {
                                                        ErrorReporter.reportError(ex);
                                                    }
                                                }
                                            });
                            handled = true;
                        } else if (moved) {
                            // cancel
                            view.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(animationDuration)
                                    .setListener(
                                            new AnimatorListenerAdapter() {
                                                @Override
                                                public final void onAnimationEnd(Animator animator) {
                                                    handler.post(new SafeTask() {
                                                        @Override
                                                        final void execute() {
                                                            swipeListener.onSwipeCancel();
                                                        }
                                                    });
                                                }
                                            });
                            handled = true;
                        }
                        velocityTracker.recycle();
                    }
                    // Cleared on every release, including when no tracker existed, so the next
                    // DOWN starts fresh.
                    velocityTracker = null;
                    // A tap fires only when the release was neither a dismissal nor a spring-back
                    // and lands within the slop around the view, so a release just past the edge
                    // still counts. After a drag past the slop, handled is already true and no tap
                    // fires.
                    if (!handled && tapListener != null && -touchSlop <= x && x <= width + touchSlop && -touchSlop <= y && y <= height + touchSlop) {
                        tapListener.onTap(x, y);
                        handled = true;
                    }

                    translationX = 0;
                    translationY = 0;
                    downRawX = 0;
                    downRawY = 0;
                    moved = false;
                    // Returning true tells the view the release was consumed, so it does not run
                    // its own click handling as well.
                    return handled;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Without a tracker there is no swipe to follow, so moves pass to the view
                    // untouched.
                    if (swipeListener == null || velocityTracker == null) {
                        return false;
                    }

                    // Records whether the slop was passed before this event, so onSwipeStart is
                    // posted only on the first move that passes it.
                    boolean requested = moved;
                    velocityTracker.addMovement(event);
                    float deltaX = event.getRawX() - downRawX;
                    float deltaY = event.getRawY() - downRawY;
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        moved = true;
                        // Subtracting the slop keeps the view from jumping. With slop 8 and deltaX
                        // 20, the view is translated by 12.
                        // An axis still within the slop is offset by its whole delta, so it stays.
                        offsetX = (int) Math.max(-touchSlop, Math.min(touchSlop, deltaX));
                        offsetY = (int) Math.max(-touchSlop, Math.min(touchSlop, deltaY));
                        // Keeps an enclosing parent from intercepting the rest of the gesture once
                        // the drag has started.
                        view.getParent().requestDisallowInterceptTouchEvent(true);

                        // cancel the click event in the view so that
                        // the click effect will be cancelled.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // Sent on every move beyond the slop, not only the first, and keeps the
                        // current event's pointer index bits.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    if (moved) {
                        // Saved so the next event's coordinates can be offset by the same
                        // translation.
                        translationX = deltaX;
                        translationY = deltaY;
                        view.setTranslationX(deltaX - offsetX);
                        view.setTranslationY(deltaY - offsetY);
                        // Fade out the view as it is swiped out of the parent's bounds
                        float alphaX = Math.max(0, Math.min(1, 1f - 0.5f * Math.abs(deltaX) / width));
                        float alphaY = Math.max(0, Math.min(1, 1f - 0.5f * Math.abs(deltaY) / height));
                        // The two axis factors multiply: on a 400-wide view dragged 200 across and
                        // 0 down, alphaX is 1 - 0.5 * 200 / 400 = 0.75 and the alpha is 0.75; an
                        // axis reaches 0 only at a drag of twice the size.
                        view.setAlpha(alphaX * alphaY);
                        if (!requested) {
                            handler.post(new SafeTask() {
                                @Override
                                final void execute() {
                                    swipeListener.onSwipeStart();
                                }
                            });
                        }
                        // Consumes moves once dragging, so the view's own touch handling does not
                        // see them.
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }catch(Throwable ex) {
            ErrorReporter.reportError(ex);
        }
        return false;
    }
}
