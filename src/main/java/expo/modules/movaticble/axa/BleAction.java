/*
 * One BLE action: a status string and the Cmd it carries.
 */
package expo.modules.movaticble.axa;

class BleAction {
    String status;
    Cmd cmd;
}
