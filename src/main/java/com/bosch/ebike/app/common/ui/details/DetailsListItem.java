/*
 * Builds one row of a details list and offers setters for its texts, icons and click action. The
 * constructor inflates the row layout, and a private holder looks up the child views and sets a
 * default state: no secondary text, no icons, not clickable, and no divider at position 0. Each
 * setter then reveals the part it fills. Each instance owns exactly one view, returned by getView,
 * and the holder is also stored as that view's tag.
 */
package com.bosch.ebike.app.common.ui.details;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.app.common.AppResources.IdIds;
import com.bosch.ebike.app.common.AppResources.LayoutIds;

public class DetailsListItem {
  private View rootView;
  private DetailsViewHolder holder;

  public DetailsListItem(Context context, int position) {
    // Inflated without a parent, so the caller must add getView to a container itself.
    rootView = View.inflate(context, LayoutIds.details_list_item, null);
    holder = new DetailsViewHolder(rootView, position);

    rootView.setTag(holder);
  }

  public View getView() {
    return rootView;
  }

  public void setPrimaryText(String text) {
    holder.primaryText.setText(text);
  }

  public void setPrimaryText(int resId) {
    holder.primaryText.setText(resId);
  }

  /**
   * Secondary text starts GONE, so both overloads also make it visible.
   */
  public void setSecondaryText(int resId) {
    holder.secondaryText.setText(resId);
    holder.secondaryText.setVisibility(View.VISIBLE);
  }

  public void setSecondaryText(String text) {
    holder.secondaryText.setText(text);
    holder.secondaryText.setVisibility(View.VISIBLE);
  }

  /**
   * Makes the whole item clickable.
   *
   * @param listener The action listener.
   */
  public void setActionListener(View.OnClickListener listener) {
    // A later call here or in setEndAction replaces this listener, since both set it on the same
    // root view.
    holder.rootView.setClickable(true);
    holder.rootView.setOnClickListener(listener);
  }

  public void setStartIcon(int resId) {
    holder.startIcon.setVisibility(View.VISIBLE);
    holder.startIcon.setImageResource(resId);
  }

  /**
   * The listener goes on the whole row, not on the end icon, exactly as in setActionListener; only
   * the icon display differs.
   */
  public void setEndAction(int resId, View.OnClickListener listener) {
    holder.endIcon.setVisibility(View.VISIBLE);
    holder.endIcon.setImageResource(resId);

    holder.rootView.setClickable(true);
    holder.rootView.setOnClickListener(listener);
  }

  private static class DetailsViewHolder {
    private View rootView;

    private TextView primaryText;
    private TextView secondaryText;

    private ImageView startIcon;
    private ImageView endIcon;

    private DetailsViewHolder(View rootView, int position) {
      this.rootView = rootView;
      primaryText = (TextView) this.rootView.findViewById(IdIds.item_primary_text);
      secondaryText = (TextView) this.rootView.findViewById(IdIds.item_secondary_text);
      startIcon = (ImageView) rootView.findViewById(IdIds.item_start_icon);
      endIcon = (ImageView) rootView.findViewById(IdIds.item_end_icon);

      secondaryText.setVisibility(View.GONE);

      if (position == 0) {
        // The first item shows no divider.
        this.rootView.findViewById(IdIds.item_divider).setVisibility(View.GONE);
      }

      // Defaults for a fresh row; the setters above undo them part by part.
      this.rootView.setClickable(false);
      startIcon.setVisibility(View.GONE);
      endIcon.setVisibility(View.GONE);
    }
  }
}
