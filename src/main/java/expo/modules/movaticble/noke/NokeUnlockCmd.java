/*
 * A command name plus the NokeUnlockMessage it carries.
 */
package expo.modules.movaticble.noke;

class NokeUnlockCmd {
    public String cmd;
    public NokeUnlockMessage message;
}
