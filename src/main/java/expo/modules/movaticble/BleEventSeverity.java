/*
 * Four severity levels sent with each IBleCallbacks.BleLogEvent message, from verbose to error.
 */
package expo.modules.movaticble;

public enum BleEventSeverity {
    verbose,
    debug,
    warning,
    error
}
