/*
 * The companion helpers start and stop the foreground BLE service and pass a channel name and
 * message as intent extras. onStartCommand reads those extras, builds the notification and calls
 * startForeground only when both are present. On Android O and later, the notification channel is
 * created every time a notification is built. The service is only started, never bound, and
 * returns START_NOT_STICKY, so the system does not recreate it on its own after a kill.
 */
package com.bosch.ebike.app.common.ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.bosch.ebike.R
import com.bosch.ebike.app.common.util.AppLog

/**
 * Foreground service that shows a notification so that BLE work can go on while the app is in the background.
 * The notification offers an action that opens the app's notification settings, where the user can hide it.
 */
class BleForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        AppLog.verbose(TAG, "$TAG started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent or its extras may be null, and each lookup then yields null.
        val channelName: String? = intent?.extras?.getString(EXTRA_CHANNEL_NAME)
        val message: String? = intent?.extras?.getString(EXTRA_MESSAGE)

        // The notification is built even without extras, using fallback texts, so on O and later
        // the channel is still created.
        val notification = buildNotification(channelName ?: "Bluetooth", message ?: " ")
        // startService always sets both extras, so starts made through it take the startForeground
        // branch.
        if (channelName != null && message != null) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            AppLog.debug(TAG, "Not enough parameters $intent")
        }
        return START_NOT_STICKY

    }

    /**
     * Binding is not offered; returning null means no client can bind.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.verbose(TAG, "$TAG stopped")
    }

    /**
     * Builds two pending intents: tapping the notification opens the app's launch activity, and
     * the action button opens this app's notification settings screen.
     */
    private fun buildNotification(channelName: String?, message: String): Notification {
        val mNotificationIntent = Intent()
        val mAppIntent = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_UPDATE_CURRENT makes an existing matching pending intent take the extras of
        // mAppIntent.
        val pendingIntentMessage = PendingIntent.getActivity(this, 0, mAppIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)

        // Notification channels exist only from API 26. Creating one with an existing ID is
        // accepted again and updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.setShowBadge(false)
            // VISIBILITY_PRIVATE hides the message text on a secure lock screen.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }

        mNotificationIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

        // Above API 25 the settings screen reads the standard package extra; older versions get
        // the package name and uid under plain string keys.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            mNotificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            mNotificationIntent.putExtra("app_package", packageName)
            mNotificationIntent.putExtra("app_uid", applicationInfo.uid)
        }
        val pendingIntentHide = PendingIntent.getActivity(this, 0, mNotificationIntent, 0)

        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notification_icon_bike)
                .setContentText(message)
                .setContentIntent(pendingIntentMessage)
                .addAction(R.drawable.ic_stat_notification_icon_bike, resources.getString(R.string.notification_hide_notification_button_text),
                           pendingIntentHide)
                .setVibrate(longArrayOf(0)) // disable vibrate
                .setDefaults(0)
        return notificationBuilder.build()
    }

    companion object {

        private val TAG = BleForegroundService::class.java.simpleName

        /**
         * A fixed ID means every startForeground call replaces the same notification instead of
         * adding a new one.
         */
        private const val NOTIFICATION_ID = 1984
        private const val CHANNEL_ID = "ble-foreground-service-channel"
        /**
         * Set as the action of the start intent; onStartCommand does not check it.
         */
        private const val START_ACTION = "com.bosch.ble.ACTION_START_BLE_FOREGROUND_SERVICE"
        private const val EXTRA_CHANNEL_NAME = "com.bosch.ble.forground.service.extra.channel.name"
        private const val EXTRA_MESSAGE = "com.bosch.ble.forground.service.extra.message"

        fun startService(context: Context, channelName: String, message: String) {
            AppLog.debug(TAG, "Start BleForegroundService")
            val intent = Intent(START_ACTION, null, context, BleForegroundService::class.java)
            intent.putExtra(EXTRA_CHANNEL_NAME, channelName)
            intent.putExtra(EXTRA_MESSAGE, message)
            // ContextCompat calls startForegroundService from API 26 on and plain startService
            // before that.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService(context: Context) {
            AppLog.debug(TAG, "Stop BleForegroundService")
            context.stopService(Intent(context, BleForegroundService::class.java))
        }

        /**
         * Starting a running service delivers a new onStartCommand, so this rebuilds the
         * notification with the new channel name and message.
         */
        fun restart(context: Context, channelName: String, message: String) {
            startService(context, channelName, message)
        }
    }
}
