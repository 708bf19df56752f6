package expo.modules.movaticble.omni;

/**
 * The unlock response: Gson fills data.ble_action.cmd.message.unlockCode, the lock's 8-character
 * key, from the JSON keys of the same names.
 */
public class OmniCommandPayload {
    public Data data;

    public static class Data {
        public String hardware_id;
        public BleAction ble_action;
    }

    public static class BleAction {
        public Cmd cmd;
    }

    public static class Cmd {
        public Message message;
    }

    public static class Message {
        public String unlockCode;
    }
}
