/*
 * Checks that PushProtocol.read copes with a frame split across two reads: a partial frame yields
 * null and leaves the buffer position at zero, and the completed frame is then read whole.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PushProtocolTest {

    @Test
    public void frameSplitAcrossReadsIsTakenWhole() {
        ByteBuffer frame = PushProtocol.frame(PushProtocol.PUSH, "{\"type\":5}".getBytes(StandardCharsets.UTF_8));
        ByteBuffer in = ByteBuffer.allocate(64);
        in.put(frame.array(), 0, 7).flip();
        assertNull(PushProtocol.read(in));
        assertEquals(0, in.position());

        // compact keeps the seven unread bytes at the front, the rest of the frame is put after
        // them, and flip makes all of it readable.
        in.compact().put(frame.array(), 7, frame.limit() - 7).flip();
        PushProtocol.TokenResult result = PushProtocol.read(in);
        assertEquals(PushProtocol.PUSH, result.type);
        assertEquals("{\"type\":5}", new String(result.payload, StandardCharsets.UTF_8));
        assertFalse(in.hasRemaining());
    }
}
