/*
 * Builds a row of dot images inside the activity's indicator layout, one per page, and marks the
 * current page's dot as active. The constructor adds the dots once; setCurrentPage then repaints
 * all of them as inactive and highlights one.
 */
package com.bosch.ebike.app.common.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.ebike.app.common.AppResources;

public class PageIndicator {

	private ImageView[] dotViews;

	public PageIndicator(Activity activity, int amount, int position) {
		// With one page or none, no dots are added and the array is left empty, which makes
		// setCurrentPage a no-op.
		boolean shouldShowIndicator = amount > 1;

		if (shouldShowIndicator) {
			LinearLayout dots = (LinearLayout) activity.findViewById(AppResources.ViewIds.image_pager_indicator_dots);
			dotViews = new ImageView[amount];

			// getDimension already returns pixels and COMPLEX_UNIT_PX leaves the value unchanged;
			// the int cast truncates, so 7.5 becomes 7.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(AppResources.DimenIds.pager_dots_margin), activity.getResources().getDisplayMetrics());

			for (int i = 0; i < amount; i++) {
				dotViews[i] = new ImageView(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(padding, 0, padding, 0);
				dots.addView(dotViews[i], params);
			}

			setCurrentPage(position);
		} else {
			dotViews = new ImageView[0];
		}
	}

	public void setCurrentPage(int position) {
		if (dotViews.length != 0) {
			for (ImageView view : dotViews) {
				view.setImageResource(AppResources.DrawableIds.indicator_dot_inactive);
			}

			// An out-of-range position leaves every dot inactive rather than throwing.
			if (position >= 0 && position < dotViews.length) {
				dotViews[position].setImageResource(AppResources.DrawableIds.indicator_dot_active);
			}
		}
	}
}
