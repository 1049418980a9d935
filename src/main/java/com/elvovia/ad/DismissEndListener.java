package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

/**
 * Finishes a swipe dismissal once the height-collapse animation ends. It resets the view's alpha
 * and translation, restores the height saved before the collapse, then posts onSwipeDismissed to
 * the owning SwipeDismissListener's main-thread handler. The owner builds it only after checking
 * that its swipeListener is non-null; any error goes to ErrorReporter instead of propagating.
 */
final class DismissEndListener extends AnimatorListenerAdapter {
    DismissEndListener(SwipeDismissListener dismissListener_, final ViewGroup.LayoutParams layoutParams_, final int originalHeight_) {
        dismissListener = dismissListener_;
        layoutParams = layoutParams_;
        originalHeight = originalHeight_;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        try {
            dismissListener.view.setAlpha(1);
            dismissListener.view.setTranslationX(0);
            dismissListener.view.setTranslationY(0);
            layoutParams.height = originalHeight;
            dismissListener.view.setLayoutParams(layoutParams);
            dismissListener.handler.post(new SafeTask() {
                @Override
                final void execute() {
                    dismissListener.swipeListener.onSwipeDismissed();
                }
            });
        }catch(Throwable ex) {
            ErrorReporter.reportError(ex);
        }
    }

    final SwipeDismissListener dismissListener;
    final ViewGroup.LayoutParams layoutParams;
    final int originalHeight;
}
