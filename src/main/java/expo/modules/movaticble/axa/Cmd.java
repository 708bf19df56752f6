/*
 * A command name plus the AxaKeys carried as its message.
 */
package expo.modules.movaticble.axa;

class Cmd {
    String cmd;
    AxaKeys message;
}
