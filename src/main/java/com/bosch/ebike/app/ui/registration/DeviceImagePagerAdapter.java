/*
 * Supplies a ViewPager with one page per image resource ID, inflating the item layout and showing
 * the image at that position. Pages are created when the pager asks for them, and added to or
 * removed from its container here. The same left and right padding is applied to every page, and
 * DeviceTypeSelectActivity pairs it with a negative page margin so that the neighbouring images
 * show beside the current one.
 */
package com.bosch.ebike.app.ui.registration;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.ebike.R;

import java.util.List;

public class DeviceImagePagerAdapter extends PagerAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Page count and order follow this list: position n shows the drawable at index n.
     */
    private List<Integer> imageResIds;

    /**
     * Pixels applied as both left and right padding of each page's container.
     */
    private int horizontalPadding;

    public DeviceImagePagerAdapter(Context context, List<Integer> deviceImageResIds, int horizontalPadding) {
        this.context = context;
        this.imageResIds = deviceImageResIds;
        this.horizontalPadding = horizontalPadding;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return imageResIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so a page matches only
        // its own view; the cast requires that key to be a LinearLayout.
        return view == (LinearLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because PagerAdapter expects instantiateItem to add the page to
        // the container itself, which happens below.
        View itemView = inflater.inflate(R.layout.add_device_pager_item, container, false);

        // empty space on left and right side of a page
        LinearLayout pagerContainer = itemView.findViewById(R.id.pager_container);
        // Only the left and right padding are replaced; the top and bottom padding from the layout
        // are kept.
        pagerContainer.setPadding(horizontalPadding, pagerContainer.getPaddingTop(), horizontalPadding, pagerContainer.getPaddingBottom());

        // actual picture
        ImageView pagerImage = itemView.findViewById(R.id.pager_image);
        pagerImage.setImageResource(imageResIds.get(position));

        container.addView(itemView);

        return itemView;
    }

    // removes the page view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((LinearLayout) object);
    }
}
