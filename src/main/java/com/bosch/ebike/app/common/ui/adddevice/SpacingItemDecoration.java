/*
 * Adds the same bottom gap below every item of a RecyclerView. The constructor value is treated as
 * dp and converted to pixels through UnitConverter each time offsets are computed.
 */
package com.bosch.ebike.app.common.ui.adddevice;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bosch.ebike.app.common.util.UnitConverter;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
  private final int bottomSpacing;

  public SpacingItemDecoration(int bottomSpacing) {
    this.bottomSpacing = bottomSpacing;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    outRect.bottom = UnitConverter.dpToPx(bottomSpacing);
  }
}
