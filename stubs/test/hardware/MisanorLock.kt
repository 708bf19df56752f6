// Stand-in for a Misanor lock (a device), on LockPeripheral: it advertises service 0x19A2 and
// offers the AES write characteristic 0x9F02, the button 0x9F01 (read, notify), the message count
// 0x9F04 (4 bytes little-endian) and the voltage 0x9F03 (2 bytes little-endian). It takes on 0x9F02
// only the 16-byte code the hardware API server issues for its mac and current message count (the
// solenoid fires and the count moves on); any other write fails. Its button reads released. Out of
// range, it lets connection attempts fail.
package hardware

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MisanorLock(mac: String, private val secret: String, var messageCount: Int = 0, voltage: Int = 3816) : LockPeripheral(
  mac, "Misanor",
  service(SERVICE, characteristic(AES, PROPERTY_WRITE), characteristic(BUTTON, PROPERTY_READ or PROPERTY_NOTIFY),
    characteristic(COUNT, PROPERTY_READ), characteristic(VOLTAGE, PROPERTY_READ))
) {
  init {
    characteristic(COUNT).value = le(messageCount, 4)
    characteristic(VOLTAGE).value = le(voltage, 2)
    characteristic(BUTTON).value = byteArrayOf(0)
  }

  fun advertise() = advertise(scanRecord("Misanor", SERVICE))

  /** Connection attempts still to fail, as out of range: each ends unconnected a second later with GATT_ERROR (133). */
  var failingConnections = 0

  override fun onConnect(gatt: BluetoothGatt) {
    if (failingConnections == 0) return super.onConnect(gatt)
    failingConnections--
    Handler(Looper.getMainLooper()).postDelayed({ dropConnection(133) }, 1000)
  }

  override fun onWrite(c: BluetoothGattCharacteristic, value: ByteArray): Int {
    val code = HardwareApiServer.misanorCode(secret, device.address, messageCount)
    if (c.uuid != AES || !value.contentEquals(code.chunked(2).map { it.toInt(16).toByte() }.toByteArray())) {
      return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
    }
    characteristic(COUNT).value = le(++messageCount, 4)
    return BluetoothGatt.GATT_SUCCESS
  }

  private fun le(value: Int, size: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array().copyOf(size)

  companion object {
    val SERVICE = uuid16(0x19A2)
    val AES = uuid16(0x9F02)
    val BUTTON = uuid16(0x9F01)
    val VOLTAGE = uuid16(0x9F03)
    val COUNT = uuid16(0x9F04)
  }
}
