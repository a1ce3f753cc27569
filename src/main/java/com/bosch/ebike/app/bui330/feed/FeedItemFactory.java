/*
 * Builds the two feed cards used by the feed event handler, each as a set of string attributes
 * plus a priority. The label attribute is the key by which cards are later found and removed.
 * Images and icons are stored as resource names from getResourceName rather than numeric ids. The
 * connect card carries a button text and action string, while the firmware card has no button, is
 * marked sticky and gets priority 1000 instead of 500.
 */
package com.bosch.ebike.app.bui330.feed;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.ebike.app.bui330.AppResources.DrawableResources;
import com.bosch.ebike.app.bui330.AppResources.StringResources;
import com.bosch.ebike.app.common.card.FeedCard;

class FeedItemFactory {
    static FeedCard buildConnectKioxFeed(Context context) {
        // Texts are read from resources when the card is built, so a card shows the strings that
        // were current at that moment.
        Resources r = context.getResources();
        return new FeedCard.Builder()
                .putAttribute("label", "connect_kiox")
                .putAttribute("generic.title", r.getString(StringResources.feed_kiox_connect_your_title))
                .putAttribute("generic.description", r.getString(StringResources.feed_connect_your_kiox_description_v2))
                .putAttribute("generic.button.text", r.getString(StringResources.general_learn_more))
                .putAttribute("generic.button.action", "com.bosch.bsa.ACTION_LEARN_MORE")
                .putAttribute("show_time", "false")
                .putAttribute("generic.image", r.getResourceName(DrawableResources.image_feed_tracking))
                .putAttribute("generic.icon", r.getResourceName(DrawableResources.icon_feed_info))
                .setPriority(500)
                .build();
    }

    static FeedCard buildFotaAvailableFeed(Context context) {
        Resources r = context.getResources();
        return new FeedCard.Builder()
                .putAttribute("label", "fota_available")
                .putAttribute("generic.title", r.getString(StringResources.feed_kiox_fota_available))
                .putAttribute("generic.description", r.getString(StringResources.feed_kiox_fota_available_information))
                .putAttribute("show_time", "false")
                .putAttribute("generic.image", r.getResourceName(DrawableResources.image_feed_connect_kiox))
                .putAttribute("generic.icon", r.getResourceName(DrawableResources.icon_feed_download))
                .putAttribute("sticky", "true")
                .setPriority(1000)
                .build();
    }

}
