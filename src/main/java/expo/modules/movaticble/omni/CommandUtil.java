package expo.modules.movaticble.omni;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Builds the frames written to an Omni lock: 0xFE, the mask plus 0x32, then cKey, command, data
 * length and data, each XOR-masked, then the CRC-16 of all bytes before it. The lock's replies use
 * the same frame.
 */
public class CommandUtil {
    public static final byte KEY = 0x11;
    public static final byte OPEN = 0x21;
    public static final byte CLOSE = 0x22;
    public static final byte STATUS = 0x31;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] frame(byte cKey, byte command, byte[] data) {
        int mask = RANDOM.nextInt(0xCE);
        byte[] frame = new byte[7 + data.length];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) (mask + 0x32);
        frame[2] = (byte) (cKey ^ mask);
        frame[3] = (byte) (command ^ mask);
        frame[4] = (byte) (data.length ^ mask);
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) (data[i] ^ mask);
        }
        int crc = CRCUtil.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** Asks for a session cKey with the lock's 8-character key from the server. */
    public static byte[] getCRCKeyCommand2(String key) {
        return frame((byte) 0, KEY, key.getBytes(StandardCharsets.US_ASCII));
    }

    /** Opens the lock for the user: 4 bytes of user id, then 4 bytes of time in seconds. */
    public static byte[] getCRCOpenCommand(int userId, byte cKey, long unixSeconds) {
        byte[] data = new byte[8];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (userId >> (24 - 8 * i));
            data[4 + i] = (byte) (unixSeconds >> (24 - 8 * i));
        }
        return frame(cKey, OPEN, data);
    }

    /** Acknowledges the lock's open report. */
    public static byte[] getCRCOpenResCommand(byte cKey) {
        return frame(cKey, OPEN, new byte[]{0});
    }

    /** Acknowledges the lock's close report. */
    public static byte[] getCRCLockCommand(byte cKey) {
        return frame(cKey, CLOSE, new byte[]{0});
    }

    /** Asks for the lock's state. */
    public static byte[] getCRCLockStatusCommand(byte cKey) {
        return frame(cKey, STATUS, new byte[]{1});
    }
}
