package app.sheet;

import a6.m_2;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import d0.g0_2;

public class SheetInsetsListener implements m_2.b_2 {
  public final BottomSheetBehavior behavior;

  public SheetInsetsListener(BottomSheetBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public g0_2 a(View view, g0_2 windowInsets, m_2.c_2 initialPadding) {
    behavior.j = windowInsets.a.f().d;
    behavior.L(false);
    return windowInsets;
  }
}
