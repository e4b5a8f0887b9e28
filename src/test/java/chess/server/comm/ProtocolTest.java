/*
 * Tests the Protocol helpers: a built packet reads back field by field, wrong-length arrays read
 * as null, and a client list packet keeps only the names that fit.
 */
package chess.server.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    void packetFieldsReadBackFromTheBodyAfterTheTypeByte() {
        byte[] packet = Protocol.createPacket(Protocol.MSG_TYPE_MOVE, "alice", "bob", "check", new byte[]{4, 6, 4, 4});
        assertEquals(Protocol.PACKET_SIZE, packet.length);
        assertEquals(Protocol.MSG_TYPE_MOVE, Protocol.readMsgType(packet));
        // The field readers take the packet without its leading type byte, so the body is cut out
        // first.
        byte[] body = Arrays.copyOfRange(packet, 1, packet.length);
        assertEquals("alice", Protocol.readClientFrom(body));
        assertEquals("bob", Protocol.readClientTo(body));
        assertEquals("check", Protocol.readExtraMessage(body));
        assertArrayEquals(new byte[]{4, 6, 4, 4}, Protocol.readMoves(body));
    }

    @Test
    void wrongSizePacketReadsAsNull() {
        byte[] whole = Protocol.createPacket(Protocol.MSG_TYPE_MSG, "alice", "bob", "hi", 0, 0, 0, 0);
        // A whole packet, type byte included, and a 10-byte array are both the wrong length for
        // the readers.
        assertNull(Protocol.readClientFrom(whole));
        assertNull(Protocol.readClientTo(new byte[10]));
        assertNull(Protocol.readExtraMessage(whole));
        assertNull(Protocol.readMoves(whole));
    }

    @Test
    void clientListKeepsTheWholeNamesThatFit() {
        String[] names = new String[40];
        // Each name is 30 characters, e.g. player_07_ followed by twenty x. The test expects the
        // first 33 of the forty kept whole and the slot after them blank.
        for (int i = 0; i < names.length; i++) names[i] = String.format("player_%02d_%s", i, "x".repeat(20));
        byte[] packet = Protocol.createPacketClientList(names);
        List<String> read = Arrays.asList(Protocol.readClientList(Arrays.copyOfRange(packet, 1, packet.length)));
        assertEquals(Arrays.asList(names).subList(0, 33), read.subList(0, 33));
        assertEquals("", read.get(33).trim());
    }
}
