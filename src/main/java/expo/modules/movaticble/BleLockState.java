/*
 * Lock states reported through IBleCallbacks.BleLockState, including locked with plugin locked.
 */
package expo.modules.movaticble;

public enum BleLockState {
    locked,
    unlocked,
    unlocking,
    locking,
    locked_with_plugin_locked
}
