/*
 * Builds the fixed feed cards the app shows: welcome, location, Bluetooth, lock, ongoing ride and
 * one card per news item. Each method fills a FeedCard.Builder with string attributes under shared
 * keys (label, generic.title, generic.description, generic.button.text, generic.button.action,
 * show_time, generic.icon, generic.image), and FeedCard's getters read those keys back. Icons and
 * images are stored as resource names rather than integer ids, so every value stays a string.
 * Priorities set the feed order through FeedCard.compareWith: the welcome card at 1000 sorts ahead
 * of the cards at 500, and news at 100 sorts after them.
 */
package com.bosch.ebike.app.common.card;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.ui.DeviceFeature;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CardFactory {

	/**
	 * The text depends on how many entries getAllDeviceScreens returns. With exactly one, the
	 * button and description name that device through its summary. With none or several, the
	 * generic connect and welcome strings are used.
	 */
	static FeedCard welcomeCard(Context context) {
		Resources res = context.getResources();

        String button;
        String description;
        List<DeviceFeature> devices = AppServices.getInstance().getAllDeviceScreens();
        if (devices.size() == 1) {
            button = res.getString(AppResources.StringIds.general_variable_add, devices.get(0).getSummary(context));
            description = res.getString(AppResources.StringIds.feed_variable_welcome_description, devices.get(0).getSummary(context));
        } else {
            button = res.getString(AppResources.StringIds.general_connect_my_ebike_device);
            description = res.getString(AppResources.StringIds.feed_welcome_description);
        }

        // There is no setId or setCreatedTime call, so the card keeps the Builder's id of -1 and
        // the time it was built. The other fixed cards in this class are built the same way.
        return new FeedCard.Builder()
				.putAttribute("label", "add_device_instruction_card")
				.putAttribute("generic.title", res.getString(AppResources.StringIds.feed_welcome_title))
                .putAttribute("generic.description", description)
                .putAttribute("generic.button.text", button)
				.putAttribute("generic.button.action", "com.bosch.bsa.ACTION_REGISTER_DEVICE")
				.putAttribute("show_time", Boolean.FALSE.toString())
				.putAttribute("generic.icon", res.getResourceName(AppResources.DrawableIds.icon_feed_info))
				.putAttribute("generic.image", res.getResourceName(AppResources.DrawableIds.image_feed_welcome_nyon))
				.setPriority(1000)
				.build();
	}

	/**
	 * Priority 500 ties this card with the Bluetooth, lock and ongoing-activity cards, so among
	 * those the later created time comes first.
	 */
	static FeedCard geolocationCard(Context context) {
		return new FeedCard.Builder()
				.putAttribute("label", "geolocation_card")
				.putAttribute("generic.title", context.getString(AppResources.StringIds.feed_track_rides_title))
				.putAttribute("generic.description", context.getString(AppResources.StringIds.feed_track_rides_description))
				.putAttribute("generic.button.text", context.getString(AppResources.StringIds.feed_track_rides_button))
				.putAttribute("generic.button.action", "com.bosch.bsa.ACTION_ACTIVATE_GEOLOCATION")
				.putAttribute("show_time", Boolean.FALSE.toString())
				.putAttribute("generic.image",
						context.getResources().getResourceName(AppResources.DrawableIds.image_feed_geolocation))
				.putAttribute("generic.icon",
						context.getResources().getResourceName(AppResources.DrawableIds.icon_feed_info))
				.setPriority(500)
				.build();
	}

	/**
	 * The card has an icon but no generic.image attribute, so FeedCard.getImage returns null for
	 * it.
	 */
	static FeedCard bluetoothCard(Context context) {
        Resources res = context.getResources();

        return new FeedCard.Builder()
                .putAttribute("label", "bluetooth")
                .putAttribute("generic.title", res.getString(AppResources.StringIds.feed_bluetooth_is_off_title))
                .putAttribute("generic.description", res.getString(AppResources.StringIds.feed_activate_bluetooth_description))
                .putAttribute("generic.button.text", res.getString(AppResources.StringIds.feed_turn_on_bluetooth_button))
                .putAttribute("generic.button.action", "com.bosch.bsa.ACTION_ENABLE_BLUETOOTH")
                .putAttribute("show_time", Boolean.FALSE.toString())
                .putAttribute("generic.icon", res.getResourceName(AppResources.DrawableIds.icon_feed_bluetooth))
                .setPriority(500)
                .build();
    }

	/**
	 * Maps a NewsItem onto a card: the title and teaser become the generic text, and the full text
	 * and image id go under their own news keys. The label comes from newsCardLabel, so the same
	 * item always yields the same label. show_time is true, and the created time is the item's
	 * date, which is 0 when the REST date was missing. At priority 100, news cards sort below
	 * every other card built here, newest first.
	 */
	static FeedCard newsCard(NewsItem item, Context context) {
        Resources res = context.getResources();

		return new FeedCard.Builder()
				.putAttribute("label", newsCardLabel(item))
				.putAttribute("generic.title", item.getTitle())
                .putAttribute("generic.description", item.getTeaser())
                .putAttribute("generic.button.text",
                        res.getString(AppResources.StringIds.feed_read_more_title))
				.putAttribute("generic.button.action", "com.bosch.bsa.ACTION_NEWS_READ_MORE")
				.putAttribute("show_time", Boolean.TRUE.toString())
				.putAttribute("generic.icon", res.getResourceName(AppResources.DrawableIds.icon_feed_news))
				.putAttribute(CardAttribute.create("attribute.news.text", item.getText()))
				.putAttribute(CardAttribute.create("attribute.news.image.id", item.getImageId()))
				.setCreatedTime(item.getDate())
				.setPriority(100)
				.build();
	}

	/**
	 * The description is the fixed text, a space, then the ride's start as a time of day only
	 * (FORMAT_SHOW_TIME). The ride's start time is also the card's created time, so among the
	 * priority-500 cards its place follows when the ride began.
	 */
	static FeedCard ongoingActivityCard(Ride ride, Context context) {
        Resources res = context.getResources();

		String description = res.getString(AppResources.StringIds.feed_ongoing_activity_description) + " " +
				DateUtils.formatDateTime(context, ride.getStartTime(), DateUtils.FORMAT_SHOW_TIME);

		return new FeedCard.Builder()
				.putAttribute("label", "ongoing_activity")
				.putAttribute("generic.title", res.getString(AppResources.StringIds.feed_ongoing_activity_title))
				.putAttribute("generic.description", description)
                .putAttribute("generic.button.text", res.getString(AppResources.StringIds.feed_see_details_title))
				.putAttribute("generic.button.action", "com.bosch.bsa.ACTION_ONGOING_ACTIVITY")
				.putAttribute("show_time", Boolean.FALSE.toString())
				.putAttribute("generic.icon", res.getResourceName(AppResources.DrawableIds.icon_feed_activity))
				.setCreatedTime(ride.getStartTime())
				.setPriority(500)
				.build();
	}

	/**
	 * The lock card carries both an image and an icon. Both are resolved through the same
	 * Resources object.
	 */
	static FeedCard lockCard(Context context) {
        Resources res = context.getResources();

        return new FeedCard.Builder()
				.putAttribute("label", "lock_card_service")
				.putAttribute("generic.title", res.getString(AppResources.StringIds.feed_lock_title))
				.putAttribute("generic.description",
						res.getString(AppResources.StringIds.feed_lock_description))
                .putAttribute("generic.button.text", res.getString(AppResources.StringIds.feed_lock_button))
				.putAttribute("generic.button.action", "com.bosch.bsa.ACTION_SHOP.LOCK_SERVICE")
				.putAttribute("show_time", Boolean.FALSE.toString())
				.putAttribute("generic.image",
						context.getResources().getResourceName(AppResources.DrawableIds.image_lock_instruction))
				.putAttribute("generic.icon",
						res.getResourceName(AppResources.DrawableIds.ic_icon_feed_lock))
				.setPriority(500)
				.build();
	}

	/**
	 * The label is built from the item's id: id "42" gives "news_id_42", and a null id gives
	 * "news_id_null" through string concatenation.
	 */
	static String newsCardLabel(NewsItem item) {
		return "news_id_" + item.getId();
	}

}
