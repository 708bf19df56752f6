// Stand-in for an AXA Bluetooth lock (V2), on LockPeripheral: it advertises the V2 service uuid
// under a name holding its serial and offers the state (read, notify) and control (write)
// characteristics. It holds its eKey and passkey: control writes that repeat the eKey's segments in
// order complete the eKey; after that (a lock with a plugin needs none) a write of its passkey
// moves it, unlocked to locked or locked to unlocked, and it notifies the new state byte. Any other
// write is refused and leaves it as it was. Like a device, it acknowledges requests later.
package hardware

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

class AxaLock(mac: String, serial: String, eKey: String, passkey: String, state: Int, withControl: Boolean = true) :
  LockPeripheral(mac, "AXA:$serial", service(SERVICE, *listOfNotNull(characteristic(STATE, PROPERTY_READ or PROPERTY_NOTIFY),
    characteristic(CONTROL, PROPERTY_WRITE).takeIf { withControl }).toTypedArray())) {
  private val segments = eKey.split("-").map(::bytes)
  private val passkey = bytes(passkey)
  private var next = 0
  private var keyed = false
  /** Answers connections with this status (133: the link failed) instead of accepting them. */
  var connectStatus = BluetoothGatt.GATT_SUCCESS

  var state: Int
    get() = characteristic(STATE).value[0].toInt() and 0xFF
    private set(value) { characteristic(STATE).value = byteArrayOf(value.toByte()) }

  init { this.state = state }

  fun advertise() = advertise(scanRecord(device.name, ADVERTISED))

  override fun ack(block: () -> Unit) = later(block)

  override fun onConnect(gatt: BluetoothGatt) {
    next = 0
    keyed = false
    if (connectStatus == BluetoothGatt.GATT_SUCCESS) super.onConnect(gatt) else later { dropConnection(connectStatus) }
  }

  override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray): Int {
    if (value contentEquals segments[next]) {
      next = (next + 1) % segments.size
      keyed = keyed || next == 0
      return BluetoothGatt.GATT_SUCCESS
    }
    next = 0
    if (!(value contentEquals passkey) || !(keyed || state and 0xF0 != 0)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
    state = (state and 0xF0) or (if (state and 0x0F == 0) 0x01 else 0x00)
    val moved = byteArrayOf(state.toByte())
    later { notify(STATE, moved) }
    return BluetoothGatt.GATT_SUCCESS
  }

  companion object {
    val ADVERTISED: UUID = UUID.fromString("8EC91523-F315-4F60-9FB8-838830DAEA50")
    val SERVICE: UUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b")
    val STATE: UUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b")
    val CONTROL: UUID = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b")

    fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
  }
}
