/*
 * Fills the NyonIdentity contract from app resources: the black Nyon icon id, notification texts
 * built from string resources, and a PendingIntent that relaunches this app.
 */
package com.bosch.ebike.app.nyon.ui

import android.app.PendingIntent
import android.content.Context
import com.bosch.ebike.app.nyon.ResourceIds.DrawableIds
import com.bosch.ebike.app.nyon.ResourceIds.StringIds
import com.bosch.ebike.nyon.api.contracts.NyonIdentity

class NyonNotificationProvider(private val context: Context) : NyonIdentity {
    /**
     * Returns the black Nyon icon's drawable resource id; getSdkVersion returns the same id.
     */
    override fun getVersionCode(): Int = DrawableIds.icon_nyon_black

    /**
     * A non-null name is formatted into the waiting-for-device text; only a null argument falls
     * back to the generic waiting text.
     */
    override fun getStringValue(s: String?): String = s?.run{
        String.format(context.getString(StringIds.bt_variable_notification_waiting_device_name), s)
    } ?: context.getString(StringIds.bt_notification_waiting_device)

    override fun getStringResource(deviceIdentifier: String): String =
            String.format(context.getString(StringIds.bt_variable_notification_device_name_connected),
                    deviceIdentifier)

    override fun getSdkVersion(): Int = DrawableIds.icon_nyon_black

    override fun getPendingIntent(): PendingIntent {
        // getLaunchIntentForPackage may return null when the package has no launchable activity;
        // request code 0 with FLAG_UPDATE_CURRENT makes repeat calls refresh the same
        // PendingIntent.
        val intent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
        return PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Returns the stop-action label string.
     */
    override fun getPackageName(): String = context.getString(StringIds.bt_notification_action_stop)

    /**
     * Returns the app name string.
     */
    override fun getDeviceName(): String = context.getString(StringIds.general_app_name)
}
