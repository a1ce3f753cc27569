package com.bosch.ebike.app.nyon.sync.payload;

import android.content.Context;

import com.bosch.ebike.app.nyon.activities.ActivityDataUploader;

import okhttp3.HttpUrl;

/**
 * Uploads the activity data string for the BUI, drive unit and battery packs named in the parameters of the
 * given URL.
 *
 */
public class SampleUploader {

	public static final String TAG = "p";

	private ActivityDataUploader activities;
	private Context context;

	public SampleUploader(ActivityDataUploader activities, Context context) {
		this.activities = activities;
		this.context = context;
	}

	/**
	 * Uploads the activity data string to the common activity source, so that it is properly processed later.
	 *
	 * @param url the URL received from syncStatus (there is vital information in it)
	 * @param activityData the activity data
	 * @return {@code true} if sent successfully, {@code false} otherwise
	 */
	public boolean uploadSample(String url, com.google.gson.JsonObject activityData) {

        // An unparsable URL makes the upload fail at once.
        HttpUrl parsedUrl = HttpUrl.parse(url);
		if (parsedUrl == null) {
			return false;
		}
		String buiSerial = parsedUrl.queryParameter("bui_serial");
		String duSerial = parsedUrl.queryParameter("du_serial");
		String bpSerialList = parsedUrl.queryParameter("bp_serial_list");
		// All three serial parameters are required; any missing one means no upload.
		if (buiSerial == null || duSerial == null || bpSerialList == null) {
			return false;
		}

		long lastSample = 0;
		try {
			// A missing or non-numeric last_sample falls back to 0.
			lastSample = Long.parseLong(parsedUrl.queryParameter("last_sample"));
		} catch (NumberFormatException ignoredAtThisPoint) {}

		// The JSON is passed on as its string form; the result reflects only local storage.
		return activities.storeActivityChunk(activityData.toString(), buiSerial, duSerial, bpSerialList, lastSample);
    }
}
