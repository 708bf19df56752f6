/*
 * Groups a BLE action, a hardware id and a remote action.
 */
package expo.modules.movaticble.axa;

class Data {
    BleAction ble_action;
    String hardware_id;
    RemoteAction remote_action;
}
