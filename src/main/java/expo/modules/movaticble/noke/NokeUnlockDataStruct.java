/*
 * Groups a hardware id with its NokeUnlockBleAction.
 */
package expo.modules.movaticble.noke;

class NokeUnlockDataStruct {
    public String hardware_id;
    public NokeUnlockBleAction ble_action;
}
