// Stand-in for the hardware API server (a server this machine can't have), on 127.0.0.1 through
// okhttp's MockWebServer. It holds locks (a mac or vendor id with a secret), checks Basic auth,
// and answers /v7/hardware/unlock and /v7/hardware/unshackle with a code derived from the lock's
// secret and what the request carries; the lock stand-ins derive the same code to check it. It
// keeps every request and each /v7/hardware/ble/log batch for reading back.
package hardware

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HardwareApiServer(private val user: String, private val password: String) {
  data class Request(val path: String, val authorized: Boolean, val body: JsonObject)

  private val secrets = HashMap<String, String>()
  private val server = MockWebServer().apply {
    // Its own dispatcher: MockWebServer calls Dispatcher.shutdown() while shutting down.
    dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = this@HardwareApiServer.dispatch(request) }
  }
  val requests = mutableListOf<Request>()
  val logBatches = mutableListOf<JsonArray>()

  /** The base the modules are given: http://127.0.0.1:port (no /v7). */
  val baseUrl: String by lazy { server.start(java.net.InetAddress.getByName("127.0.0.1"), 0); "http://127.0.0.1:${server.port}" }

  fun addLock(id: String, secret: String) {
    secrets[id.lowercase()] = secret
  }

  fun shutdown() = server.shutdown()

  /** The logged event types of every batch, in order. */
  fun loggedTypes(): List<String> = synchronized(logBatches) { logBatches.flatMap { b -> b.map { it.asJsonObject["type"].asString } } }

  fun dispatch(request: RecordedRequest): MockResponse {
    val text = request.body.readUtf8()
    val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    val authorized = request.getHeader("Authorization") == Credentials.basic(user, password)
    synchronized(requests) { requests += Request(request.path ?: "", authorized, body) }
    if (!authorized) return json(401, """{"type":"error","error_type":"unauthorized"}""")
    return when (request.path) {
      "/v7/hardware/ble/log" -> {
        val logs = body.getAsJsonArray("logs") ?: return json(400, """{"type":"error"}""")
        synchronized(logBatches) { logBatches += logs }
        json(200, """{"received":${logs.size()}}""")
      }
      "/v7/hardware/unlock", "/v7/hardware/unshackle" -> command(request.path!!.substringAfterLast('/'), body)
      else -> json(404, """{"type":"error","error_type":"not_found"}""")
    }
  }

  private fun command(action: String, body: JsonObject): MockResponse {
    val id = (body["mac"] ?: body["vendor_id"])?.asString?.lowercase()
    val secret = secrets[id] ?: return json(404, """{"type":"error","error_type":"unknown_lock"}""")
    val message = JsonObject()
    when {
      body.has("session_id") -> message.addProperty("unlockCode", nokeCode(secret, action, body["session_id"].asString))
      body.has("message_count") -> message.addProperty("unlockCode", misanorCode(secret, id!!, body["message_count"].asInt))
      body.has("vendor_id") -> {
        message.addProperty("eKey", axaEKey(secret, id!!))
        message.addProperty("passkey", axaPasskey(secret, id))
      }
      else -> message.addProperty("unlockCode", omniKey(secret, id!!))
    }
    val cmd = JsonObject().apply { addProperty("cmd", action); add("message", message) }
    val bleAction = JsonObject().apply { addProperty("status", "ok"); add("cmd", cmd) }
    val data = JsonObject().apply { addProperty("hardware_id", id); add("ble_action", bleAction) }
    return json(200, JsonObject().apply { addProperty("type", "success"); add("data", data) }.toString())
  }

  private fun json(code: Int, body: String) = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json").setBody(body)

  companion object {
    fun hmac(secret: String, input: String): ByteArray = Mac.getInstance("HmacSHA256").run {
      init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
      doFinal(input.toByteArray())
    }

    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    /** The command a Noke lock takes for this session. */
    fun nokeCode(secret: String, action: String, session: String) = hex(hmac(secret, "$action:$session"))

    /** 16 bytes (32 hex characters) for a Misanor lock at this message count. */
    fun misanorCode(secret: String, mac: String, messageCount: Int) = hex(hmac(secret, "${mac.lowercase()}:$messageCount").copyOf(16))

    /** The 8-character key of an Omni lock. */
    fun omniKey(secret: String, mac: String) = hex(hmac(secret, mac.lowercase())).take(8)

    /** An AXA eKey: dash-separated hex segments of 8 bytes. */
    fun axaEKey(secret: String, vendorId: String) = hex(hmac(secret, "ekey:${vendorId.lowercase()}")).chunked(16).joinToString("-")

    /** An AXA passkey: 10 bytes as hex. */
    fun axaPasskey(secret: String, vendorId: String) = hex(hmac(secret, "passkey:${vendorId.lowercase()}").copyOf(10))
  }
}
