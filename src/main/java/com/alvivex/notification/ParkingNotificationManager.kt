/*
 * Builds and posts the heads-up notification for a parking event, and removes it again.
 * showSubaruParkingNotification ensures the channel exists, reads both vehicle display names from
 * preferences, wires three PendingIntents (open the app, confirm, switch vehicle) and posts under
 * a fixed id. cancelSubaruNotification clears that same id, and NotificationActionReceiver calls
 * it after handling either action button.
 */
package com.alvivex.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.alvivex.MainActivity
import com.alvivex.R
import com.alvivex.data.PreferenceManager
import com.alvivex.receiver.NotificationActionReceiver

import kotlinx.coroutines.flow.first

/**
 * Manages parking-related Android Notifications
 */
object ParkingNotificationManager {

    /**
     * The same id is used to create the channel and to build the notification; if they differ, the
     * notification targets a channel that doesn't exist.
     */
    const val CHANNEL_ID = "parking_events_channel"
    /**
     * A fixed id means a newer parking notification replaces the visible one instead of stacking,
     * and cancelling needs no stored state.
     */
    const val NOTIFICATION_ID_SUBARU = 1001

    /**
     * Create the parking events notification channel
     */
    fun createNotificationChannels(context: Context) {
        val name = context.getString(R.string.notif_channel_name)
        val descriptionText = context.getString(R.string.notif_channel_desc)
        // On API 26+ channel importance, not setPriority, decides heads-up display, and once the
        // channel exists the user's setting wins over later changes here.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Show notification when Subaru parks
     */
    suspend fun showSubaruParkingNotification(context: Context, address: String) {
        // Safe to call on every post: re-creating an existing channel only refreshes its name and
        // description, so the notification never targets a missing channel.
        createNotificationChannels(context)
        
        // Retrieve preference to get dynamic display names
        val preferenceManager = PreferenceManager(context)
        // first() suspends until each preference flow emits once and then stops collecting, which
        // is why this function is suspend.
        val subaruName = preferenceManager.subaruDisplayName.first().ifBlank { context.getString(R.string.default_vehicle_1) }
        val talismanName = preferenceManager.talismanDisplayName.first().ifBlank { context.getString(R.string.default_vehicle_2) }
        
        // Tap action to open app
        val mainIntent = Intent(context, MainActivity::class.java)
        // FLAG_IMMUTABLE is mandatory for PendingIntents on API 31+, and FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent with its extras replaced; request codes 0, 1 and 2 keep
        // the three apart.
        val mainPendingIntent = PendingIntent.getActivity(
            context,
            0,
            mainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Direct action 1: Confirm correct
        val confirmIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_CONFIRM_SUBARU
        }
        val confirmPendingIntent = PendingIntent.getBroadcast(
            context,
            1,
            confirmIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Direct action 2: Switch to Talisman
        val switchIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_SWITCH_TO_TALISMAN
        }
        val switchPendingIntent = PendingIntent.getBroadcast(
            context,
            2,
            switchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The display names fill the format arguments of each string resource, so renaming a
        // vehicle changes the text on the next post.
        val title = context.getString(R.string.notif_parked_title, subaruName)
        val content = context.getString(R.string.notif_parked_content, subaruName, address)
        val actionConfirm = context.getString(R.string.notif_action_confirm)
        val actionSwitch = context.getString(R.string.notif_action_switch, talismanName)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(mainPendingIntent)
            .setAutoCancel(true)
            .addAction(android.R.drawable.checkbox_on_background, actionConfirm, confirmPendingIntent)
            .addAction(android.R.drawable.ic_menu_directions, actionSwitch, switchPendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID_SUBARU, builder.build())
    }

    /**
     * Clear Subaru parked notification
     */
    fun cancelSubaruNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID_SUBARU)
    }
}
