package expo.modules.movaticble.omni;

/**
 * CRC-16 (CCITT: polynomial 0x1021, start 0xFFFF) over a frame's bytes as sent; the frame carries
 * it in its last two bytes, high byte first.
 */
public class CRCUtil {
    public static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static boolean CheckCRC(byte[] frame) {
        if (frame == null || frame.length < 3) return false;
        int crc = crc16(frame, frame.length - 2);
        return (frame[frame.length - 2] & 0xFF) == (crc >> 8) && (frame[frame.length - 1] & 0xFF) == (crc & 0xFF);
    }
}
