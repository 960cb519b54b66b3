package fr.evrefen.edgelightingfixforallapps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.os.PowerManager
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.widget.Toast

/**
 * Reposts a short, silent notification for apps marked active while the screen is off.
 */
class NotificationListener : NotificationListenerService() {
    var notifID = 1
    /**
     * No delay and 0 ms vibration: the pattern adds no vibration.
     */
    val pattern = longArrayOf(0, 0)

    override fun onCreate() {
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onNotificationPosted(notif: StatusBarNotification) {
        val notification = notif.notification
        val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val packageName = notif.packageName
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = pm.isScreenOn
        val context = this
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val activeKey = "Active"+packageName
        val nameKey = "Name"+packageName
        val active = sharedPref.getBoolean(activeKey, false)
        val name = sharedPref.getString(nameKey, "App")
        // Must match the channel id created in createNotificationChannel. Below API 26 there are
        // no channels, so none can bypass Do Not Disturb.
        val notificationChannel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotifyMgr.getNotificationChannel("edge") else null
        val channelBypassesDnd =  notificationChannel?.canBypassDnd() == true
        var bypassDNDGranted = false
        // Reposting is allowed unless Do Not Disturb is in priority mode and the channel cannot
        // bypass it. Below API 23 the mode can't be read here, so reposting is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mNotifyMgr.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY || channelBypassesDnd) {
            bypassDNDGranted = true
        }
        if (packageName != "fr.evrefen.edgelightingforallapps" && !isScreenOn && active && bypassDNDGranted) {
            val extras = notification.extras
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)
            val appText = extras.getCharSequence(Notification.EXTRA_TEXT)
            val builder = NotificationCompat.Builder(context, "edge")
                .setSmallIcon(R.drawable.notification_icon) // notification icon
                .setContentTitle(name) // title for notification
                .setContentText("$title: $appText") // message for notification
                .setPriority(NotificationCompat.PRIORITY_MAX) // set priority  of notification
                .setVibrate(pattern)
                .setTimeoutAfter(500)

            // wake lock
            // This turns the screen on so the repost is seen while the device is asleep.
            val wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp::MyWakelockTag")
            // Acquire the lock
            wl.acquire(500)

            // notify
            val notificationManager = NotificationManagerCompat.from(context)
            // A fixed id makes each repost replace the previous one instead of stacking.
            notificationManager.notify(notifID, builder.build())


            //release
            wl.release()
        }
    }

    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            // High importance is kept so the repost still alerts visually despite having no sound.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("edge", name, importance)
            channel.description = description
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // A null sound plus disabled vibration makes the channel silent.
            channel.setSound(null, audioAttributes)
            channel.enableVibration(false)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
