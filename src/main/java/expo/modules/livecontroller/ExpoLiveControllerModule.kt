/*
 * Exposes rental tracking to JavaScript as an Expo module that turns each call into an Intent for
 * RentalTrackingServiceSimple. startRental checks the config map, converts its ISO-8601 UTC
 * strings to epoch milliseconds with the shared formatter, and starts the service in the
 * foreground. updateRental sends only the fields it is given, and stopRental sends only the id.
 * Each of these three calls needs a current Activity to build and send its Intent. The remaining
 * functions resolve fixed results without touching the service.
 */
package expo.modules.livecontroller

import android.content.Intent
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ExpoLiveControllerModule : Module() {
  /**
   * The literal 'Z' plus UTC zone means a string like ...T12:00:00.000Z is read as UTC, not device
   * local time; a string without milliseconds or with an offset such as +02:00 makes parse throw
   * ParseException.
   */
  private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }
  
  override fun definition() = ModuleDefinition {
    Name("ExpoLiveControllerModule")
    
    // Start rental tracking
    AsyncFunction("startRental") { config: Map<String, Any>, promise: Promise ->
      try {
        // The Activity serves as the Intent context and starts the service; it is null when no
        // Activity is current.
        val activity = appContext.activityProvider?.currentActivity
        if (activity == null) {
          promise.reject(CodedException("ACTIVITY_NOT_AVAILABLE", "Activity is not available", null))
          // Leaving the lambda right after reject keeps the promise from also being resolved
          // below.
          return@AsyncFunction
        }
        
        // Extract config values
        val id = config["rentalId"] as? String ?: throw CodedException("INVALID_PARAMS", "rentalId is required", null)
        // Because of as?, a missing key or a non-string value such as a number both fall back to
        // the display default.
        val deviceType = config["deviceType"] as? String ?: "Device"
        val deviceNumber = config["deviceNumber"] as? String ?: "#Unknown"
        // A missing required field throws CodedException, which the first catch rejects unchanged,
        // so JavaScript sees INVALID_PARAMS.
        val returnTimeStr = config["returnTime"] as? String ?: throw CodedException("INVALID_PARAMS", "returnTime is required", null)
        val startTimeStr = config["startTime"] as? String ?: throw CodedException("INVALID_PARAMS", "startTime is required", null)
        
        // Parse dates
        val returnTime = dateFormatter.parse(returnTimeStr)?.time ?: System.currentTimeMillis()
        val startTime = dateFormatter.parse(startTimeStr)?.time ?: System.currentTimeMillis()
        
        // Debug logging
        android.util.Log.d("ExpoLiveController", "Starting rental with ID: $id")
        android.util.Log.d("ExpoLiveController", "Device: $deviceType $deviceNumber")
        android.util.Log.d("ExpoLiveController", "Return time: $returnTime (${Date(returnTime)})")
        android.util.Log.d("ExpoLiveController", "Start time: $startTime (${Date(startTime)})")
        
        // Start foreground service with rental data
        val serviceIntent = Intent(activity, RentalTrackingServiceSimple::class.java).apply {
          // All three calls target the same service, and this action string tells it which
          // operation is requested.
          action = "expo.modules.livecontroller.START_RENTAL"
          
          // Pass rental data as extras
          putExtra("rental_id", id)
          putExtra("device_type", deviceType)
          putExtra("device_number", deviceNumber)
          // Times go as Long epoch-millisecond extras, not strings.
          putExtra("return_time", returnTime)
          putExtra("start_time", startTime)
        }
        
        // From API 26 a service started this way must call startForeground within a few seconds of
        // starting, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          activity.startForegroundService(serviceIntent)
        } else {
          activity.startService(serviceIntent)
        }
        
        promise.resolve(mapOf(
          "id" to id,
          "isSuccess" to true
        ))
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        // Any other failure, including a ParseException from the date strings, is wrapped as
        // UNKNOWN_ERROR with the original as cause.
        promise.reject(CodedException("UNKNOWN_ERROR", e.message ?: "Unknown error", e))
      }
    }
    
    // Update rental tracking
    AsyncFunction("updateRental") { id: String, config: Map<String, Any>, promise: Promise ->
      try {
        val activity = appContext.activityProvider?.currentActivity
        if (activity == null) {
          // This exception lands in the generic catch below, so JavaScript sees UPDATE_ERROR, not
          // ACTIVITY_NOT_AVAILABLE as in startRental.
          throw CodedException("ACTIVITY_NOT_AVAILABLE", "Activity is not available", null)
        }
        
        // Extract updated values
        val deviceType = config["deviceType"] as? String
        val deviceNumber = config["deviceNumber"] as? String
        val returnTimeStr = config["returnTime"] as? String
        
        val serviceIntent = Intent(activity, RentalTrackingServiceSimple::class.java).apply {
          action = "expo.modules.livecontroller.UPDATE_RENTAL"
          putExtra("rental_id", id)
          
          // Keys absent from config leave their extras unset rather than sending defaults.
          if (deviceType != null) putExtra("device_type", deviceType)
          if (deviceNumber != null) putExtra("device_number", deviceNumber)
          if (returnTimeStr != null) {
            val returnTime = dateFormatter.parse(returnTimeStr)?.time
            // An unparseable returnTime throws before this point and the call rejects with
            // UPDATE_ERROR.
            if (returnTime != null) putExtra("return_time", returnTime)
          }
        }
        
        // Unlike startRental, this uses plain startService on every API level.
        activity.startService(serviceIntent)
        
        promise.resolve(mapOf(
          "id" to id,
          "isSuccess" to true
        ))
      } catch (e: Exception) {
        promise.reject(CodedException("UPDATE_ERROR", e.message ?: "Failed to update rental", e))
      }
    }
    
    // Stop rental tracking
    AsyncFunction("stopRental") { id: String, promise: Promise ->
      try {
        val activity = appContext.activityProvider?.currentActivity
        if (activity == null) {
          throw CodedException("ACTIVITY_NOT_AVAILABLE", "Activity is not available", null)
        }
        
        val serviceIntent = Intent(activity, RentalTrackingServiceSimple::class.java).apply {
          action = "expo.modules.livecontroller.STOP_RENTAL"
          putExtra("rental_id", id)
        }
        
        activity.startService(serviceIntent)
        
        promise.resolve(mapOf(
          "id" to id,
          "isSuccess" to true
        ))
      } catch (e: Exception) {
        // A missing Activity also ends up here, reported as STOP_ERROR.
        promise.reject(CodedException("STOP_ERROR", e.message ?: "Failed to stop rental", e))
      }
    }
    
    // Get all active activities (not applicable on Android, returns empty array)
    AsyncFunction("getAllActivities") { promise: Promise ->
      promise.resolve(listOf<Map<String, Any>>())
    }
    
    // Legacy methods for backward compatibility
    AsyncFunction("start") { id: String, promise: Promise ->
      promise.resolve(mapOf(
        "isSuccess" to false,
        "message" to "Legacy method not supported on Android"
      ))
    }
    
    // Like start, this resolves with isSuccess false instead of rejecting, so callers must check
    // the flag.
    AsyncFunction("stop") { id: String, promise: Promise ->
      promise.resolve(mapOf(
        "isSuccess" to false,
        "message" to "Legacy method not supported on Android"
      ))
    }
  }
}
