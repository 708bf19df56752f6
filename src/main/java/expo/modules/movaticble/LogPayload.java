/*
 * Form in which LogService.log stores each event as a JSON cache file.
 */
package expo.modules.movaticble;

import java.util.Map;

public class LogPayload {
    String handler;
    String created;
    Map<String, String> message;
    String type;
    int sequence;
    String mac;
    String vendorId;
    String vendorSerialNumber;
}
