// Stand-in for a Noke lock (a device) as the Noke library stand-in reaches it: it holds its mac,
// name, session, battery (millivolts) and lock state, and carries out only the unlock or unshackle
// command the hardware API server issued for its secret and current session (then it is open).
package hardware

import com.noke.nokemobilelibrary.NokeDevice

class NokeLock(mac: String, name: String, private val secret: String, state: Int = 2, millivolts: Int = 2950) :
  NokeDevice(name, mac) {
  /** Every command the lock was sent, in order. */
  val commands = mutableListOf<String>()

  init {
    session = HardwareApiServer.hex(java.util.UUID.randomUUID().toString().toByteArray()).take(40)
    battery = millivolts
    lockState = state
  }

  override fun receive(command: String): Boolean {
    commands += command
    val ok = command == HardwareApiServer.nokeCode(secret, "unlock", session) ||
      command == HardwareApiServer.nokeCode(secret, "unshackle", session)
    if (ok) lockState = 0
    return ok
  }
}
