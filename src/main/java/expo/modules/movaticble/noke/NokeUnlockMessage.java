package expo.modules.movaticble.noke;

/**
 * The command message; unlockCode is the code the lock is sent.
 */
class NokeUnlockMessage {
    public String unlockCode;
}
