package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Frames of the push connection: a type byte, the payload's length as a 4-byte big-endian int,
 * then the payload.
 * <ul>
 * <li>HELLO, client to server: protocol version (1 byte), app id (8 bytes), app key length (2
 * bytes) and UTF-8 bytes, then the device token's bytes (none for a new device).</li>
 * <li>TOKEN, server to client: the device token's bytes.</li>
 * <li>PUSH, server to client: the push's JSON in UTF-8.</li>
 * </ul>
 */
public class PushProtocol {
    public static final byte HELLO = 1;
    public static final byte TOKEN = 2;
    public static final byte PUSH = 3;
    public static final int HEADER_LENGTH = 5;

    /**
     * One frame read from the server.
     */
    public static class TokenResult {
        public final byte type;
        public final byte[] payload;

        public TokenResult(byte type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    /**
     * The HELLO frame, ready to be written.
     */
    public static ByteBuffer hello(int protocol, long appId, String appKey, byte[] token) {
        byte[] key = (null == appKey ? "" : appKey).getBytes(Charset.forName("UTF-8"));
        byte[] tokenBytes = null == token ? new byte[0] : token;
        ByteBuffer payload = ByteBuffer.allocate(1 + 8 + 2 + key.length + tokenBytes.length);
        payload.put((byte) protocol).putLong(appId).putShort((short) key.length).put(key).put(tokenBytes);
        return frame(HELLO, payload.array());
    }

    public static ByteBuffer frame(byte type, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + payload.length);
        frame.put(type).putInt(payload.length).put(payload);
        frame.flip();
        return frame;
    }

    /**
     * Takes the next whole frame from a buffer ready for reading, or returns null and leaves the
     * buffer as it was when the frame hasn't fully arrived.
     */
    public static TokenResult read(ByteBuffer in) {
        if (in.remaining() < HEADER_LENGTH || in.remaining() < HEADER_LENGTH + in.getInt(in.position() + 1)) {
            return null;
        }
        byte type = in.get();
        byte[] payload = new byte[in.getInt()];
        in.get(payload);
        return new TokenResult(type, payload);
    }
}
