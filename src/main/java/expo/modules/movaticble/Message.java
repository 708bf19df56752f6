/*
 * Carries an unlockCode; nested inside Cmd's message field.
 */
package expo.modules.movaticble;

class Message {
    String unlockCode;
}
