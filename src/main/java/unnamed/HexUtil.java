package unnamed;

/**
 * Device tokens as lower-case hex text and back.
 */
public class HexUtil {

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * "0a 1b 2c": for reading in a log.
     */
    public static String toSpacedHex(byte[] bytes) {
        return toHexString(bytes).replaceAll("(..)(?!$)", "$1 ");
    }
}
