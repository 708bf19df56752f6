/*
 * Upload form of one log entry; LogService serializes a list of these under "logs". The second
 * constructor converts a stored LogPayload, copying time, type, MAC and vendor id, and turning the
 * message map into a JSON string. The payload's handler, sequence and vendorSerialNumber are not
 * carried over.
 */
package expo.modules.movaticble;

import com.google.gson.Gson;

public class LogEvent {
    String recorded_at;
    String type;
    String message;
    String mac;
    String vendor_id;

    public LogEvent(String created, String type, String message, String mac, String vendor_id) {
        this.recorded_at = created;
        this.type = type;
        this.message = message;
        this.mac = mac;
        this.vendor_id = vendor_id;
    }

    public LogEvent(LogPayload payload) {
        Gson gson = new Gson();
        this.recorded_at = payload.created;
        this.type = payload.type;
        this.message = (payload.message == null || payload.message.isEmpty())
                ? null
                : gson.toJson(payload.message);
        this.mac = payload.mac;
        this.vendor_id = payload.vendorId;
    }
}
