/*
 * Outcome of a remote action as status and response strings.
 */
package expo.modules.movaticble.axa;

class RemoteAction {
    String status;
    String response;
}
