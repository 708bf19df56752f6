/*
 * Holds a status string and a response string, package-private.
 */
package expo.modules.movaticble;

class RemoteAction {
    String status;
    String response;
}
