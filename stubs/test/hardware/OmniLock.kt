// Stand-in for an Omni lock (a device) of the OBL1, OBL2 or OGB1 family, on LockPeripheral: it
// advertises its family's service with a read (notify) and a write characteristic, decodes each
// frame written to it with the omni codec (CRCUtil, CommandUtil) and ignores bad ones. Only the key
// the hardware API server issues for its mac gets a fresh session cKey (0x11); with that cKey it
// opens on an open command (0x21), answers status requests (0x31) and reports closing (0x22).
package hardware

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import expo.modules.movaticble.OmniController as C
import expo.modules.movaticble.omni.CRCUtil
import expo.modules.movaticble.omni.CommandUtil
import kotlin.random.Random

class OmniLock(private val mac: String, private val secret: String, family: Int = 0, var locked: Boolean = true) :
  LockPeripheral(mac, "Omni", service(FAMILIES[family][0], characteristic(FAMILIES[family][1], PROPERTY_NOTIFY),
    characteristic(FAMILIES[family][2], PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE))) {
  private val uuids = FAMILIES[family]
  /** The session's cKey, once a key was accepted. */
  var cKey: Byte? = null
  /** Every well-formed frame the lock was written: command and data. */
  val frames = mutableListOf<Pair<Int, ByteArray>>()

  fun advertise() = advertise(scanRecord("Omni", uuids[0]))

  /** The lock is shut by hand and reports it. */
  fun close() {
    locked = true
    reply(CommandUtil.CLOSE, 0)
  }

  override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray): Int {
    val mask = (value.getOrElse(1) { 0 } - 0x32) and 0xFF
    if (value.size < 7 || value[0] != 0xFE.toByte() || value.size != 7 + ((value[4].toInt() xor mask) and 0xFF) ||
      !CRCUtil.CheckCRC(value)) return BluetoothGatt.GATT_SUCCESS
    val plain = value.copyOfRange(2, value.size - 2).map { (it.toInt() xor mask).toByte() }
    val command = plain[1].toInt()
    val data = plain.drop(3).toByteArray()
    frames += command to data
    when {
      command == 0x11 && String(data) == HardwareApiServer.omniKey(secret, mac) ->
        Random.nextInt(1, 256).toByte().let { cKey = it; reply(CommandUtil.KEY, it.toInt()) }
      plain[0] != cKey -> {}
      command == 0x21 && data.size == 8 -> { locked = false; reply(CommandUtil.OPEN, 0) }
      command == 0x31 -> reply(CommandUtil.STATUS, if (locked) 0 else 1)
    }
    return BluetoothGatt.GATT_SUCCESS
  }

  private fun reply(command: Byte, data: Int) = later { notify(uuids[1], CommandUtil.frame(cKey ?: 0, command, byteArrayOf(data.toByte()))) }

  companion object {
    /** Service, read and write characteristic of OBL1, OBL2 and OGB1. */
    val FAMILIES = listOf(
      listOf(C.OBL1_SERVICE_UUID, C.OBL1_CHARACTERISTIC_READ_UUID, C.OBL1_CHARACTERISTIC_WRITE_UUID),
      listOf(C.OBL2_SERVICE_UUID, C.OBL2_CHARACTERISTIC_READ_UUID, C.OBL2_CHARACTERISTIC_WRITE_UUID),
      listOf(C.OGB1_SERVICE_UUID, C.OGB1_CHARACTERISTIC_READ_UUID, C.OGB1_CHARACTERISTIC_WRITE_UUID))
  }
}
