// Stand-in for a Bluetooth LE lock (a device), on Robolectric's Bluetooth shadows: it advertises
// to every active scan, accepts a connection, offers its GATT services, answers reads with its
// characteristics' values, takes writes (the lock's rules decide each write's status before the
// acknowledgement reaches the app) and sends notifications. Each lock family's stand-in gives the
// rules by overriding onWrite.
package hardware

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID

open class LockPeripheral(mac: String, name: String?, private vararg val services: BluetoothGattService) {
  val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
  var gatt: BluetoothGatt? = null
  var callback: BluetoothGattCallback? = null
  var connections = 0
  /** Every write the lock took, in order: (characteristic uuid, bytes). */
  val writes = mutableListOf<Pair<UUID, ByteArray>>()

  init {
    shadowOf(device).setName(name)
    shadowOf(device).setGattConnectionInterceptor { connect(it) }
  }

  /** Delivers an advertisement (the raw scan record) to every running scan whose filters it passes. */
  fun advertise(scanRecord: ByteArray, rssi: Int = -60) {
    val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, SystemClock.elapsedRealtimeNanos())
    val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
    shadowOf(scanner).activeScans.toList().filter { s -> s.scanFilters().isNullOrEmpty() || s.scanFilters().any { it.matches(result) } }
      .forEach { it.scanCallback()?.onScanResult(ScanSettingsCallbackType, result) }
  }

  /** The characteristic [uuid] of this lock's services. */
  fun characteristic(uuid: UUID): BluetoothGattCharacteristic =
    services.firstNotNullOf { s -> s.characteristics.firstOrNull { it.uuid == uuid } }

  /** Sets the value and tells the app, as a notification does. */
  fun notify(uuid: UUID, value: ByteArray) {
    val c = characteristic(uuid)
    c.value = value
    callback?.onCharacteristicChanged(gatt, c)
  }

  /** Drops the connection from the lock's side. */
  fun dropConnection(status: Int = BluetoothGatt.GATT_SUCCESS) {
    callback?.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
  }

  /** Runs after the lock's own work, as the device does it: later on the main looper. */
  fun later(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
  }

  /** Passes an acknowledgement (read, write, descriptor write) on to the app; a device sends it later. */
  protected open fun ack(block: () -> Unit) = block()

  /** The lock's rules for a write: the GATT status the app is acknowledged with. */
  protected open fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray): Int = BluetoothGatt.GATT_SUCCESS

  /** Set-up per connection; the default accepts it once the app's callback is in place. */
  protected open fun onConnect(gatt: BluetoothGatt) {
    later { shadowOf(gatt).notifyConnection(device.address) }
  }

  private fun connect(gatt: BluetoothGatt) {
    this.gatt = gatt
    connections++
    services.forEach { s ->
      shadowOf(gatt).addDiscoverableService(s)
      s.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
        .forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
    }
    val app = shadowOf(gatt).gattCallback
    val wrapped = object : BluetoothGattCallback() {
      // A disconnect reaches the app later, as on a device, and not once the app has closed the client.
      override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
        if (newState == BluetoothProfile.STATE_CONNECTED) app.onConnectionStateChange(g, status, newState)
        else later { if (!shadowOf(g).isClosed) app.onConnectionStateChange(g, status, newState) }
      override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
      @Deprecated("the app's callbacks use this form")
      override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = ack { app.onCharacteristicRead(g, c, status) }
      override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        val value = c.value ?: ByteArray(0)
        writes += c.uuid to value
        val result = if (status == BluetoothGatt.GATT_SUCCESS) onWrite(c, value) else status
        ack { app.onCharacteristicWrite(g, c, result) }
      }
      @Deprecated("the app's callbacks use this form")
      override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
      override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = ack { app.onDescriptorWrite(g, d, status) }
      override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
    }
    shadowOf(gatt).setGattCallback(wrapped)
    callback = wrapped
    onConnect(gatt)
  }

  companion object {
    const val ScanSettingsCallbackType = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES

    fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
      BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    /** A characteristic with the given properties; a notifying one gets the 0x2902 descriptor. */
    fun characteristic(uuid: UUID, properties: Int) =
      BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
          addDescriptor(BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        }
      }

    fun uuid16(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

    /** A scan record advertising the name and one 128-bit or 16-bit service uuid. */
    fun scanRecord(name: String?, service: UUID): ByteArray {
      val out = java.io.ByteArrayOutputStream()
      out.write(byteArrayOf(2, 0x01, 0x06))
      val bytes = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
      if (service.toString().endsWith("-0000-1000-8000-00805f9b34fb")) {
        out.write(byteArrayOf(3, 0x03, bytes[12], bytes[13]))
      } else {
        out.write(17); out.write(0x07); out.write(bytes)
      }
      if (name != null) {
        out.write(name.length + 1); out.write(0x09); out.write(name.toByteArray())
      }
      return out.toByteArray()
    }
  }
}
