/*
 * Command name plus a Message; nested inside BleAction's cmd field.
 */
package expo.modules.movaticble;

class Cmd {
    String cmd;
    Message message;
}
