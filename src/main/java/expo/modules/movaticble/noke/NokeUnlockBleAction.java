/*
 * A status string plus the NokeUnlockCmd it carries.
 */
package expo.modules.movaticble.noke;

class NokeUnlockBleAction {
    public String status;
    public NokeUnlockCmd cmd;
}
