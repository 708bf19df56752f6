/*
 * Runs a foreground service that keeps one ongoing notification covering every rental in the
 * in-memory activeRentals map. Intents carrying the START, UPDATE, STOP or END action add, change
 * or remove map entries, and each onStartCommand call then redraws the notification. Each started
 * rental gets a coroutine that ticks every 30 seconds, bumps that rental's updateCount and
 * redraws, so the single-rental image alternates. With exactly one rental the notification shows
 * progress, status and an end button; with more it lists up to three rentals. Removing the last
 * rental takes the service out of the foreground and stops it.
 */
package expo.modules.livecontroller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service for tracking multiple rentals
 * Shows dynamic content - rotating images on single rental, info list on multi-rental
 */
class RentalTrackingService : Service() {
    
    /**
     * Uses the main dispatcher so redraws from tick jobs run on the same thread as onStartCommand.
     * SupervisorJob keeps one failing job from cancelling the others, and onDestroy cancels the
     * whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds one ticking job per rental id. startUpdateJob replaces entries and stopRental cancels
     * them.
     */
    private val updateJobs = ConcurrentHashMap<String, Job>()
    private var wakeLock: PowerManager.WakeLock? = null
    
    companion object {
        const val CHANNEL_ID = "rental_tracking_channel"
        /**
         * Shared by startForeground and every notify call, so all rentals share one notification
         * that is replaced in place.
         */
        const val NOTIFICATION_ID = 1
        
        /**
         * onStartCommand dispatches on these actions. END is also the action behind each rental's
         * end button.
         */
        const val ACTION_START_RENTAL = "expo.modules.livecontroller.START_RENTAL"
        const val ACTION_UPDATE_RENTAL = "expo.modules.livecontroller.UPDATE_RENTAL"
        const val ACTION_END_RENTAL = "expo.modules.livecontroller.END_RENTAL"
        const val ACTION_STOP_RENTAL = "expo.modules.livecontroller.STOP_RENTAL"
        
        const val EXTRA_RENTAL_ID = "rental_id"
        const val EXTRA_START_TIME = "start_time"
        const val EXTRA_RETURN_TIME = "return_time"
        const val EXTRA_DEVICE_TYPE = "device_type"
        const val EXTRA_DEVICE_NUMBER = "device_number"
        
        // Store active rentals in memory
        internal val activeRentals = ConcurrentHashMap<String, RentalData>()
    }
    
    /**
     * Both times are epoch milliseconds. updateCount is a var so the tick job can change it in
     * place, and its parity picks the kayak image.
     */
    data class RentalData(
        val rentalId: String,
        val deviceType: String,
        val deviceNumber: String,
        val returnTime: Long,
        val startTime: Long,
        var updateCount: Int = 0 // Track number of updates for image rotation
    )
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    /**
     * The channel has to exist before handleStartRental posts the first foreground notification.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireWakeLock()
    }
    
    /**
     * A null or unknown action only triggers the redraw. The redraw does nothing while the map is
     * empty.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_RENTAL -> handleStartRental(intent)
            ACTION_UPDATE_RENTAL -> handleUpdateRental(intent)
            ACTION_STOP_RENTAL -> handleStopRental(intent)
            ACTION_END_RENTAL -> handleEndRental(intent)
        }
        
        updateNotification()
        
        return START_STICKY
    }
    
    /**
     * A start without a rental id is ignored. A missing return time defaults to 7,200,000 ms (two
     * hours) after now, and a missing start time defaults to now. Starting an id that already
     * exists overwrites its entry and restarts its job.
     */
    private fun handleStartRental(intent: Intent) {
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        val rentalData = RentalData(
            rentalId = rentalId,
            deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE) ?: "Device",
            deviceNumber = intent.getStringExtra(EXTRA_DEVICE_NUMBER) ?: "#Unknown",
            returnTime = intent.getLongExtra(EXTRA_RETURN_TIME, System.currentTimeMillis() + 7200000),
            startTime = intent.getLongExtra(EXTRA_START_TIME, System.currentTimeMillis())
        )
        
        activeRentals[rentalId] = rentalData
        startUpdateJob(rentalId)
        
        // Start foreground if this is the first rental
        if (activeRentals.size == 1) {
            // startForeground runs only when this start makes the map size 1. Later starts show up
            // through the redraw in onStartCommand. On API 34 and above the special-use service
            // type is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFICATION_ID,
                    createNotification(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(NOTIFICATION_ID, createNotification())
            }
        }
    }
    
    /**
     * Updates for unknown ids are ignored. A return time of -1 means keep the old one, and the
     * start time never changes.
     */
    private fun handleUpdateRental(intent: Intent) {
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        val existingRental = activeRentals[rentalId] ?: return
        
        val updatedRental = existingRental.copy(
            deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE) ?: existingRental.deviceType,
            deviceNumber = intent.getStringExtra(EXTRA_DEVICE_NUMBER) ?: existingRental.deviceNumber,
            returnTime = intent.getLongExtra(EXTRA_RETURN_TIME, -1).takeIf { it != -1L } ?: existingRental.returnTime
        )
        
        // copy carries updateCount over, so this flips the image phase one step, the same as a
        // tick.
        updatedRental.updateCount++
        activeRentals[rentalId] = updatedRental
    }
    
    private fun handleStopRental(intent: Intent) {
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        stopRental(rentalId)
    }
    
    /**
     * Opens the app's launch activity with a route extra of "/endRental/<id>". MainActivity turns
     * that extra into a deep link. The rental is then stopped.
     */
    private fun handleEndRental(intent: Intent) {
        val rentalId = intent.getStringExtra(EXTRA_RENTAL_ID) ?: return
        
        // Launch app to endRental screen
        val appIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("route", "/endRental/$rentalId")
        }
        startActivity(appIntent)
        
        stopRental(rentalId)
    }
    
    /**
     * Removes the rental and cancels its job. If it was the last one, the notification is removed
     * and the service stops. Otherwise the notification is redrawn, which can switch it from the
     * multi-rental layout back to the single one.
     */
    private fun stopRental(rentalId: String) {
        activeRentals.remove(rentalId)
        updateJobs[rentalId]?.cancel()
        updateJobs.remove(rentalId)
        
        if (activeRentals.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            updateNotification()
        }
    }
    
    /**
     * Any existing job for this id is cancelled first, so a restart never leaves two tickers. The
     * loop delays before its first redraw, so the first tick comes 30 s after the start.
     */
    private fun startUpdateJob(rentalId: String) {
        updateJobs[rentalId]?.cancel()
        
        updateJobs[rentalId] = serviceScope.launch {
            while (isActive) {
                delay(30000) // Update every 30 seconds
                
                // Increment update count for image rotation
                activeRentals[rentalId]?.let { rental ->
                    rental.updateCount++
                    updateNotification()
                }
            }
        }
    }
    
    /**
     * The layout depends on the rental count at build time. The same views are used for both the
     * collapsed and the expanded content.
     */
    private fun createNotification(): Notification {
        // For single rental, create custom layout
        val remoteViews = if (activeRentals.size == 1) {
            createSingleRentalLayout()
        } else {
            createMultiRentalLayout()
        }
        
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
        
        // Add tap intent
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the tap on every
        // rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)
        
        return builder.build()
    }
    
    private fun createSingleRentalLayout(): RemoteViews {
        // Called only when the map size is 1, so first() returns the only rental.
        val rental = activeRentals.values.first()
        
        // This layout is looked up by name at runtime, while the multi-rental layout uses its R
        // constant directly.
        val layoutId = resources.getIdentifier(
            "notification_single_rental",
            "layout",
            packageName
        )
        
        val views = RemoteViews(packageName, layoutId)
        
        val totalDuration = rental.returnTime - rental.startTime
        val elapsed = System.currentTimeMillis() - rental.startTime
        // Elapsed time as a share of the rental span, clamped to 0–100. Example: start 0, return
        // 7,200,000 and now 1,800,000 give 25.
        val progressPercent = ((elapsed.toFloat() / totalDuration) * 100).roundToInt().coerceIn(0, 100)
        
        val remaining = rental.returnTime - System.currentTimeMillis()
        
        // Set content
        views.setTextViewText(R.id.device_info, "${rental.deviceType} ${rental.deviceNumber}")
        views.setTextViewText(R.id.return_time, "Return by ${formatTime(rental.returnTime)}")
        views.setProgressBar(R.id.progress_bar, 100, progressPercent, false)
        
        // Set status
        when {
            // The status text has three cases. At or past the return time it shows OVERDUE in the
            // overdue colour. Within 1,800,000 ms it shows the warning colour, so 1,200,000 ms
            // left shows "20m remaining". Otherwise it keeps the layout's default colour.
            remaining <= 0 -> {
                views.setTextViewText(R.id.status_text, "OVERDUE")
                views.setTextColor(R.id.status_text, getColor(R.color.status_overdue))
            }
            remaining <= 1800000 -> { // 30 min
                views.setTextViewText(R.id.status_text, "${formatDuration(remaining)} remaining")
                views.setTextColor(R.id.status_text, getColor(R.color.status_warning))
            }
            else -> {
                views.setTextViewText(R.id.status_text, "${formatDuration(remaining)} remaining")
            }
        }
        
        // Rotate between two kayak images
        val imageRes = if (rental.updateCount % 2 == 0) R.drawable.ic_kayak_1 else R.drawable.ic_kayak_2
        views.setImageViewResource(R.id.device_icon, imageRes)
        
        // Set up end rental button
        val endRentalIntent = Intent(this, RentalTrackingService::class.java).apply {
            action = ACTION_END_RENTAL
            putExtra(EXTRA_RENTAL_ID, rental.rentalId)
        }
        
        // Using the rental id's hash as the request code keeps each rental's end PendingIntent
        // distinct.
        val endPendingIntent = PendingIntent.getService(
            this,
            rental.rentalId.hashCode(),
            endRentalIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.end_rental_button, endPendingIntent)
        
        return views
    }
    
    private fun createMultiRentalLayout(): RemoteViews {
        val views = RemoteViews(packageName, R.layout.notification_multi_rental)
        
        // Set rental count
        views.setTextViewText(R.id.rental_count, "${activeRentals.size} active rentals")
        
        // Show up to 3 rentals
        val rentals = activeRentals.values.take(3)
        // Rentals come in map iteration order, not sorted. Only the first three fill slots and
        // become visible, while the header still counts all of them.
        rentals.forEachIndexed { index, rental ->
            val remaining = rental.returnTime - System.currentTimeMillis()
            val resId = when (index) {
                0 -> R.id.rental_item_1
                1 -> R.id.rental_item_2
                2 -> R.id.rental_item_3
                else -> null
            }
            resId?.let { id ->
                views.setTextViewText(id, "${rental.deviceType} ${rental.deviceNumber} - ${if (remaining <= 0) "OVERDUE" else formatDuration(remaining)}")
                views.setViewVisibility(id, android.view.View.VISIBLE)
            }
        }
        
        return views
    }
    
    /**
     * Does nothing when the map is empty, so no notification is posted after the last rental is
     * stopped.
     */
    internal fun updateNotification() {
        if (activeRentals.isNotEmpty()) {
            val notification = createNotification()
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        }
    }
    
    private fun createNotificationChannel() {
        // Channels exist only on API 26 and above. High importance with vibration off, together
        // with setOnlyAlertOnce, keeps the 30-second redraws from alerting again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Rental Tracking",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Shows active rental information"
                setShowBadge(true)
                enableLights(true)
                enableVibration(false)
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "RentalTrackingService::WakeLock"
        ).apply {
            // Uses a timeout of 600,000 ms, after which the system releases the lock even if the
            // service is still running.
            acquire(10 * 60 * 1000L) // 10 minutes
        }
    }
    
    /**
     * Formats the time as hour, minutes and AM/PM in the device locale, for example "3:05 PM".
     */
    private fun formatTime(timestamp: Long): String {
        val format = SimpleDateFormat("h:mm a", Locale.getDefault())
        return format.format(Date(timestamp))
    }
    
    /**
     * Integer division drops the leftover seconds. For example, 5,430,000 ms gives 1 hour and
     * 1,830,000 / 60,000 = 30 minutes, so "1h 30m". Under an hour only the minutes are shown.
     */
    private fun formatDuration(millis: Long): String {
        val hours = millis / (1000 * 60 * 60)
        val minutes = (millis % (1000 * 60 * 60)) / (1000 * 60)
        
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            else -> "${minutes}m"
        }
    }
    
    /**
     * Cancelling the scope stops every rental's tick job before the wake lock is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        // The timed wake lock may already have been released
        wakeLock?.let { if (it.isHeld) it.release() }
    }
}
