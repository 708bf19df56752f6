package expo.modules.movaticble.noke;

/**
 * The unlock and unshackle response: Gson fills data from the JSON key of the same name.
 */
class NokeUnlockPayload {
    public NokeUnlockDataStruct data;
}
