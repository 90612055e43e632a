package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import f6.f_2;

public class SheetSlideListener implements ValueAnimator.AnimatorUpdateListener {
  public final BottomSheetBehavior behavior;

  public SheetSlideListener(BottomSheetBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator anim) {
    // The animator must produce float values, or this cast throws.
    float value = (float) anim.getAnimatedValue();

    f_2 slideChangedInterface = behavior.i;
    if (slideChangedInterface != null)
      slideChangedInterface.q(value);
  }
}
