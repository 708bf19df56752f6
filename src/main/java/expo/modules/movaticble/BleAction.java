/*
 * Holds a Cmd and a status string; nested inside Data's ble_action field.
 */
package expo.modules.movaticble;

class BleAction {
    Cmd cmd;
    String status;
}
