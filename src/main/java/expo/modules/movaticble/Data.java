/*
 * Top of a nested shape: hardware id, a BleAction and a RemoteAction.
 */
package expo.modules.movaticble;

class Data {
    String hardware_id;
    BleAction ble_action;
    RemoteAction remote_action;
}
