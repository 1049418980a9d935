package com.elvovia.ad;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/**
 * Applies each animated height from the collapse animator to the swiped view's layout params and
 * reapplies them, so the view shrinks frame by frame. The Integer cast relies on an int animator
 * such as ValueAnimator.ofInt; errors go to ErrorReporter.
 */
final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    HeightUpdateListener(SwipeDismissListener dismissListener_, final ViewGroup.LayoutParams layoutParams_) {
        dismissListener = dismissListener_;
        layoutParams = layoutParams_;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        try {
            layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
            dismissListener.view.setLayoutParams(layoutParams);
        }catch(Throwable ex) {
            ErrorReporter.reportError(ex);
        }
    }

    final SwipeDismissListener dismissListener;
    final ViewGroup.LayoutParams layoutParams;
}
