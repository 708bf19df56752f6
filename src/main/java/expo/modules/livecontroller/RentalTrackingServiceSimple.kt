/*
 * Runs a foreground service that keeps one ongoing, silent notification about equipment rentals.
 * The rentals are held in a process-wide map keyed by rental id. Callers send start, update or
 * stop intents, and onStartCommand routes each one to a handler that edits the map and then
 * rebuilds the notification from the map's current contents. The first rental moves the service
 * into the foreground, and removing the last one takes it out and stops it. createNotification
 * picks one of three forms: a custom RemoteViews layout for a single rental, a plain-text fallback
 * if that layout fails, or a summary list for several rentals. It also attaches tap and action
 * intents that open the app.
 */
package expo.modules.livecontroller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class RentalTrackingServiceSimple : Service() {
    
    /**
     * The action and extra names are the intent contract with callers. activeRentals lives in the
     * companion rather than on the instance, so every service object in the process shares one
     * map, and ConcurrentHashMap keeps concurrent reads and writes consistent.
     */
    companion object {
        const val CHANNEL_ID = "rental_tracking_channel"
        /**
         * The same id is passed to startForeground and to notify, so each refresh replaces the
         * foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 1
        const val ACTION_START_RENTAL = "expo.modules.livecontroller.START_RENTAL"
        const val ACTION_UPDATE_RENTAL = "expo.modules.livecontroller.UPDATE_RENTAL"
        const val ACTION_STOP_RENTAL = "expo.modules.livecontroller.STOP_RENTAL"
        
        // Intent extras
        const val EXTRA_RENTAL_ID = "rental_id"
        const val EXTRA_DEVICE_TYPE = "device_type"
        const val EXTRA_DEVICE_NUMBER = "device_number"
        const val EXTRA_RETURN_TIME = "return_time"
        const val EXTRA_START_TIME = "start_time"
        
        // Track active rentals
        private val activeRentals = ConcurrentHashMap<String, RentalData>()
    }
    
    /**
     * Times are epoch milliseconds, matching the System.currentTimeMillis defaults. updateCount is
     * a var so handleUpdateRental can bump it in place before copying.
     */
    data class RentalData(
        val rentalId: String,
        val deviceType: String,
        val deviceNumber: String,
        val returnTime: Long,
        val startTime: Long,
        var updateCount: Int = 0
    )
    
    override fun onCreate() {
        super.onCreate()
        Log.d("RentalTrackingService", "Service onCreate called")
        /**
         * On API 26+ the channel must exist before any notification is posted, and onCreate runs
         * before the first onStartCommand.
         */
        createNotificationChannel()
    }
    
    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("RentalTrackingService", "onStartCommand called with action: ${intent?.action}")
        
        // A null or unrecognised action matches no branch, so only the notification refresh below
        // runs. A sticky service recreated by the system receives a null intent.
        when (intent?.action) {
            ACTION_START_RENTAL -> handleStartRental(intent)
            ACTION_UPDATE_RENTAL -> handleUpdateRental(intent)
            ACTION_STOP_RENTAL -> handleStopRental(intent)
        }
        
        // Update notification immediately
        updateNotification()
        
        // START_STICKY asks the system to recreate the service after it is killed, and then
        // onStartCommand receives a null intent.
        return START_STICKY
    }
    
    private fun handleStartRental(intent: Intent) {
        // A missing rental id aborts the start with no change. Every other field falls back to a
        // default instead.
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        val deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE) ?: "Device"
        val deviceNumber = intent.getStringExtra(EXTRA_DEVICE_NUMBER) ?: "#Unknown"
        // The default return time is now plus 7,200,000 ms, which is two hours.
        val returnTime = intent.getLongExtra(EXTRA_RETURN_TIME, System.currentTimeMillis() + 7200000)
        val startTime = intent.getLongExtra(EXTRA_START_TIME, System.currentTimeMillis())
        
        Log.d("RentalTrackingService", "Starting rental: $rentalId, Device: $deviceType $deviceNumber")
        
        // Reusing an existing rentalId overwrites that entry, which resets updateCount to 0.
        activeRentals[rentalId] = RentalData(
            rentalId = rentalId,
            deviceType = deviceType,
            deviceNumber = deviceNumber,
            returnTime = returnTime,
            startTime = startTime
        )
        
        // Go foreground when the first rental starts
        if (activeRentals.size == 1) {
            Log.d("RentalTrackingService", "Starting foreground service")
            
            // Only reaching exactly one entry calls startForeground. A second distinct rental
            // makes the size 2 and is shown through updateNotification in onStartCommand.
            // Re-sending the sole rental's id keeps the size at 1 and calls startForeground again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // For Android 14+ we need to specify the service type
                startForeground(
                    NOTIFICATION_ID,
                    createNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                // Before Android 14 the two-argument overload is used, with no service type.
                startForeground(NOTIFICATION_ID, createNotification())
            }
        }
    }
    
    private fun handleUpdateRental(intent: Intent) {
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        // A field whose extra is missing keeps its value; an unknown rentalId is ignored.
        activeRentals[rentalId]?.let { rental ->
            rental.updateCount++
            activeRentals[rentalId] = rental.copy(
                deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE) ?: rental.deviceType,
                deviceNumber = intent.getStringExtra(EXTRA_DEVICE_NUMBER) ?: rental.deviceNumber,
                returnTime = intent.getLongExtra(EXTRA_RETURN_TIME, -1).takeIf { it != -1L } ?: rental.returnTime
            )
        }
    }
    
    private fun handleStopRental(intent: Intent) {
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        // Removing an unknown id changes nothing, but the empty check below still runs.
        activeRentals.remove(rentalId)
        
        if (activeRentals.isEmpty()) {
            // STOP_FOREGROUND_REMOVE also clears the notification. Because the map is now empty,
            // the updateNotification call after this returns posts nothing.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            // A notification is posted here, and again by onStartCommand once this handler
            // returns.
            updateNotification()
        }
    }
    
    private fun createNotification(): Notification {
        // Ongoing, silent and alert-once settings let the notification be rebuilt on every command
        // without sound or a fresh heads-up.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setSilent(true)
            .setOnlyAlertOnce(true)
        
        when (activeRentals.size) {
            0 -> {
                builder.setContentTitle("No active rentals")
                    .setContentText("All rentals completed")
            }
            1 -> {
                val rental = activeRentals.values.first()
                // The value is negative once the return time has passed, and the overdue branches
                // below test for that.
                val remainingTime = rental.returnTime - System.currentTimeMillis()
                val totalTime = rental.returnTime - rental.startTime
                // Example: start 0, return 7,200,000 and now 5,400,000 gives 5,400,000 / 7,200,000
                // × 100 = 75. If start equals return, the float division yields infinity or NaN,
                // toInt maps these to Int.MAX_VALUE, Int.MIN_VALUE or 0, and coerceIn clamps the
                // result to 0..100.
                val progress = ((System.currentTimeMillis() - rental.startTime).toFloat() / totalTime * 100).toInt()
                    .coerceIn(0, 100)
                
                // Any exception while building the layouts or reading the colours sends control to
                // the plain-text fallback.
                try {
                    // Try to use custom layout first
                    val customView = createCustomCollapsedNotificationView(rental, progress, remainingTime)
                    val expandedCustomView = createCustomExpandedNotificationView(rental, progress, remainingTime)
                    
                    builder.setCustomContentView(customView)
                    builder.setCustomBigContentView(expandedCustomView)
                    builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    
                    // Set notification color based on urgency
                    when {
                        // 1,800,000 ms is 30 minutes. Above that no colour is set, so the system
                        // default applies.
                        remainingTime <= 0 -> builder.setColor(getColor(R.color.status_overdue))
                        remainingTime <= 1800000 -> builder.setColor(getColor(R.color.status_warning))
                    }
                    
                } catch (e: Exception) {
                    // The fallback states the status in text and subtext and draws progress with
                    // the builder's own bar.
                    Log.e("RentalTrackingService", "Failed to create custom notification", e)
                    
                    // Fallback to standard notification
                    builder.setContentTitle("${rental.deviceType} ${rental.deviceNumber}")
                    
                    when {
                        remainingTime <= 0 -> {
                            builder.setContentText("\u26a0\ufe0f OVERDUE - Return immediately!")
                                .setSubText("Was due at ${formatTime(rental.returnTime)}")
                                .setColor(getColor(R.color.status_overdue))
                        }
                        remainingTime <= 1800000 -> { // 30 minutes
                            builder.setContentText("\u23f0 ${formatDuration(remainingTime)} remaining")
                                .setSubText("Return by ${formatTime(rental.returnTime)}")
                                .setColor(getColor(R.color.status_warning))
                        }
                        else -> {
                            builder.setContentText("\u23f1\ufe0f ${formatDuration(remainingTime)} remaining")
                                .setSubText("Return by ${formatTime(rental.returnTime)}")
                        }
                    }
                    
                    builder.setProgress(100, progress, false)
                }
            }
            else -> {
                builder.setContentTitle("${activeRentals.size} active rentals")
                // At most three rentals are listed. ConcurrentHashMap gives no ordering guarantee,
                // so which three appear does not follow start order.
                val rentalsList = activeRentals.values.take(3).joinToString("\n") { rental ->
                    val remaining = rental.returnTime - System.currentTimeMillis()
                    "${rental.deviceType} ${rental.deviceNumber} - ${if (remaining <= 0) "OVERDUE" else formatDuration(remaining)}"
                }
                // BigTextStyle lets the expanded notification show every listed line. The
                // collapsed form shows the same text in one line.
                builder.setContentText(rentalsList)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(rentalsList))
            }
        }
        
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // the apply block is then skipped.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            
            // For single rental, navigate directly to the rental details
            if (activeRentals.size == 1) {
                val rental = activeRentals.values.first()
                putExtra("route", "rentalDetails/active/${rental.rentalId}")
                data = Uri.parse("go://rentalDetails/active/${rental.rentalId}")
            }
        }
        
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // rebuilt notification carries the current route. FLAG_IMMUTABLE is required on Android 12
        // and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)
        
        // Add action button for quick access (only for single rental)
        if (activeRentals.size == 1) {
            val rental = activeRentals.values.first()
            val actionIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("route", "/rentalDetails/active/${rental.rentalId}")
            }
            
            // Deriving the request code from the rental id keeps this PendingIntent apart from the
            // content intent, which uses request code 0.
            val actionPendingIntent = PendingIntent.getActivity(
                this,
                rental.rentalId.hashCode(),
                actionIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            
            builder.addAction(
                android.R.drawable.ic_menu_view,
                "View Details",
                actionPendingIntent
            )
        }
        
        return builder.build()
    }
    
    private fun updateNotification() {
        // With no rentals nothing is posted, so after the last stop the notification is not
        // re-created.
        if (activeRentals.isNotEmpty()) {
            val notification = createNotification()
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }
    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Older versions rely on the builder's
        // PRIORITY_LOW instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Rental Tracking",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows active rental information"
                setShowBadge(true)
                enableLights(false)
                enableVibration(false)
                // A null sound, no lights, no vibration and IMPORTANCE_LOW keep the frequent
                // refreshes quiet. The system keeps a channel's settings after the channel is
                // first created.
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    private fun formatTime(timestamp: Long): String {
        // A new formatter is built on each call. "h:mm a" gives 12-hour time with the locale's
        // AM/PM marker, for example 3:05 PM.
        val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
        return formatter.format(Date(timestamp))
    }
    
    private fun formatDuration(millis: Long): String {
        // Integer division truncates. For example, 5,400,000 ms gives 1 hour and 30 minutes, so
        // "1h 30m". 1,500,000 ms gives "25m", and anything under a minute gives "0m".
        val hours = millis / (1000 * 60 * 60)
        val minutes = (millis % (1000 * 60 * 60)) / (1000 * 60)
        
        return if (hours > 0) {
            "${hours}h ${minutes}m"
        } else {
            "${minutes}m"
        }
    }
    
    /**
     * This builds the expanded layout. Unlike the collapsed one, it fills the progress bar and
     * prefixes the return time with "Return by".
     */
    private fun createCustomNotificationView(rental: RentalData, progress: Int, remainingTime: Long): RemoteViews {
        val remoteViews = RemoteViews(packageName, R.layout.notification_rental_progress)
        
        // Update text views
        remoteViews.setTextViewText(R.id.device_info, "${rental.deviceType} ${rental.deviceNumber}")
        remoteViews.setTextViewText(R.id.return_time, "Return by ${formatTime(rental.returnTime)}")
        
        // Update progress bar
        remoteViews.setProgressBar(R.id.progress_bar, 100, progress, false)
        
        // Update status text with color
        val statusText = when {
            // Callers pass a negative or zero remainingTime once the rental is overdue, so
            // formatDuration never receives a negative value here.
            remainingTime <= 0 -> "OVERDUE"
            else -> "${formatDuration(remainingTime)} remaining"
        }
        remoteViews.setTextViewText(R.id.status_text, statusText)
        
        // Set status text color
        val statusColor = when {
            // The colour thresholds match createNotification's: overdue at zero or below, warning
            // at 30 minutes or less.
            remainingTime <= 0 -> R.color.status_overdue
            remainingTime <= 1800000 -> R.color.status_warning
            else -> R.color.notification_text_primary
        }
        remoteViews.setTextColor(R.id.status_text, getColor(statusColor))
        
        return remoteViews
    }
    
    /**
     * The collapsed layout shows the bare return time and sets no progress bar.
     */
    private fun createCustomCollapsedNotificationView(rental: RentalData, progress: Int, remainingTime: Long): RemoteViews {
        val remoteViews = RemoteViews(packageName, R.layout.notification_rental_collapsed)
        
        // Update text views
        remoteViews.setTextViewText(R.id.device_info, "${rental.deviceType} ${rental.deviceNumber}")
        remoteViews.setTextViewText(R.id.return_time, formatTime(rental.returnTime))
        
        // Update status with color
        val statusText = when {
            remainingTime <= 0 -> "OVERDUE"
            else -> "${formatDuration(remainingTime)} remaining"
        }
        remoteViews.setTextViewText(R.id.status_text, statusText)
        
        // Set status text color
        val statusColor = when {
            // The same thresholds are used as in the expanded view, so both layouts colour the
            // status identically.
            remainingTime <= 0 -> R.color.status_overdue
            remainingTime <= 1800000 -> R.color.status_warning
            else -> R.color.notification_text_primary
        }
        remoteViews.setTextColor(R.id.status_text, getColor(statusColor))
        
        return remoteViews
    }
    
    private fun createCustomExpandedNotificationView(rental: RentalData, progress: Int, remainingTime: Long): RemoteViews {
        // The expanded view uses the progress layout
        return createCustomNotificationView(rental, progress, remainingTime)
    }
    
    /**
     * The match ignores case because the type is lowercased first. All three branches return
     * ic_notification_icon.
     */
    private fun getDeviceIcon(deviceType: String, updateCount: Int): Int {
        return when (deviceType.lowercase()) {
            "bicycle", "bike" -> R.drawable.ic_notification_icon
            "kayak" -> R.drawable.ic_notification_icon
            else -> R.drawable.ic_notification_icon
        }
    }
}
