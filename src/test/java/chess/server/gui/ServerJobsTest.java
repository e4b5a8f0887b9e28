/*
 * Runs the server end to end over loopback sockets: each test starts a fresh view on two free
 * ports, as main does, and plays clients that write raw protocol packets and read replies. The
 * helpers build up state in steps: connect opens and records a socket, player also registers a
 * name, and pairedWith also has an inviter invite that player and waits for both colors. expect
 * skips unwanted packets until the wanted type arrives, so tests can ignore list updates and
 * broadcasts. flushWindow drains queued Swing tasks before a test checks the log or players list.
 */
package chess.server.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import chess.server.comm.Protocol;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's jobs, with the real view and servers joined as main joins them, and plain socket clients. */
class ServerJobsTest {

    private ChessServerGUIView view;
    /**
     * The stop task that view.start returned; it closes both servers after each test.
     */
    private Runnable stop;
    private int mainPort;
    private int heartBeatPort;
    /**
     * Every socket a test opens, so that all of them are closed after the servers stop.
     */
    private final List<Socket> sockets = new ArrayList<Socket>();

    @BeforeEach
    void start() throws IOException {
        // Each port comes from binding port 0 and closing again, so every test gets its own pair.
        mainPort = freePort();
        heartBeatPort = freePort();
        view = new ChessServerGUIView();
        stop = view.start(mainPort, heartBeatPort);
    }

    @AfterEach
    void stop() throws IOException {
        stop.run();
        for (Socket s : sockets) s.close();
    }

    @Test
    void startOpensBothPortsAndStopClosesThem() throws Exception {
        connect(mainPort);
        connect(heartBeatPort);
        ChessServerGUIView second = new ChessServerGUIView();
        // A second view on ports already in use is expected to log the failure, and its stop task
        // runs at once.
        second.start(mainPort, heartBeatPort).run();
        // Waits for queued log appends so the text is complete before it is checked.
        flushWindow();
        assertTrue(second.log.getText().contains("Could not open port " + mainPort));
        stop.run();
        assertRefusedSoon(mainPort);
        assertRefusedSoon(heartBeatPort);
    }

    @Test
    void nameIsListedAndATakenNameIsRefused() throws Exception {
        Socket alice = player("alice");
        player("bob");
        // Alice gets a list when she joins and another once bob joins; the first is skipped so the
        // second can be checked for both names.
        expect(alice, Protocol.MSG_TYPE_CLIENT_LIST);
        assertTrue(listOf(expect(alice, Protocol.MSG_TYPE_CLIENT_LIST)).containsAll(Arrays.asList("alice", "bob")));
        flushWindow();
        assertTrue(view.clients.contains("alice") && view.clients.contains("bob"));
        assertTrue(view.log.getText().contains("Client name updated to: alice"));

        Socket again = connect(mainPort);
        // A new connection asking for a name already held gets an error packet with this text.
        send(again, Protocol.MSG_TYPE_NAME, "", "alice");
        assertEquals("Name taken. Choose another name", Protocol.readExtraMessage(expect(again, Protocol.MSG_TYPE_ERROR)));

        Socket split = connect(mainPort);
        byte[] name = Protocol.createPacket(Protocol.MSG_TYPE_NAME, "", "", "carol", 0, 0, 0, 0);
        // Writing the name packet in two pieces with a pause between checks that the server waits
        // for the whole packet before acting on it.
        split.getOutputStream().write(name, 0, 67);
        Thread.sleep(200);
        split.getOutputStream().write(name, 67, name.length - 67);
        expect(split, Protocol.MSG_TYPE_NAME_OK);
        assertTrue(listOf(expect(split, Protocol.MSG_TYPE_CLIENT_LIST)).contains("carol"));
    }

    @Test
    void inviteGivesEachPlayerAColorAndABusyPlayerCannotBeInvited() throws Exception {
        Socket alice = player("alice");
        Socket bob = player("bob");
        Socket carol = player("carol");
        send(alice, Protocol.MSG_TYPE_INVITE, "bob", "");
        Set<String> colors = new HashSet<String>(Arrays.asList(
                Protocol.readExtraMessage(expect(alice, Protocol.MSG_TYPE_COLOR)),
                Protocol.readExtraMessage(expect(bob, Protocol.MSG_TYPE_COLOR))));
        // Which player gets white is not fixed, so the two colors are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("white", "black")), colors);

        send(carol, Protocol.MSG_TYPE_INVITE, "alice", "");
        assertEquals("alice is busy", Protocol.readExtraMessage(expect(carol, Protocol.MSG_TYPE_MSG)));
    }

    @Test
    void moveReachesTheOpponentOnly() throws Exception {
        Socket alice = player("alice");
        Socket bob = pairedWith(alice, "bob");
        Socket carol = player("carol");
        send(alice, Protocol.MSG_TYPE_MOVE, "bob", "", 4, 6, 4, 4);
        assertArrayEquals(new byte[]{4, 6, 4, 4}, Protocol.readMoves(expect(bob, Protocol.MSG_TYPE_MOVE)));
        flushWindow();
        // The move bytes 4,6,4,4 are logged as the two squares 4,6 and 4,4.
        assertTrue(view.log.getText().contains("alice move against bob: 4,6 4,4"));

        send(carol, Protocol.MSG_TYPE_MOVE, "alice", "", 1, 1, 1, 2);
        // A move sent to a player who is not the sender's opponent is refused with this error.
        assertEquals("Player busy", Protocol.readExtraMessage(expect(carol, Protocol.MSG_TYPE_ERROR)));
    }

    @Test
    void bothPlayersMustChatAfterTheWindowsNumberOfMoves() throws Exception {
        // The spinner is set on the event thread, and invokeAndWait makes sure the new value is in
        // place before any move is sent.
        SwingUtilities.invokeAndWait(() -> view.nrMovesToChat.setValue(2));
        Socket alice = player("alice");
        Socket bob = pairedWith(alice, "bob");
        send(alice, Protocol.MSG_TYPE_MOVE, "bob", "", 4, 6, 4, 4);
        expect(bob, Protocol.MSG_TYPE_MOVE);
        send(bob, Protocol.MSG_TYPE_MOVE, "alice", "", 4, 1, 4, 3);
        // With the threshold at 2, the second move of the game makes the server tell both players
        // to chat.
        expect(alice, Protocol.MSG_TYPE_MUST_CHAT);
        expect(bob, Protocol.MSG_TYPE_MUST_CHAT);
    }

    @Test
    void chatReachesTheOpponentAndCloseconnectionClosesTheSender() throws Exception {
        Socket alice = player("alice");
        Socket bob = pairedWith(alice, "bob");
        send(alice, Protocol.MSG_TYPE_MSG, "", "good game");
        assertEquals("good game", Protocol.readExtraMessage(expect(bob, Protocol.MSG_TYPE_MSG)));

        send(alice, Protocol.MSG_TYPE_MSG, "", "closeconnection");
        // Type -1 never matches, so expect reads until the stream ends; the EOFException shows the
        // server closed alice's connection.
        assertThrows(EOFException.class, () -> expect(alice, -1));
    }

    @Test
    void resignReachesTheOpponentAndEndsThePair() throws Exception {
        Socket alice = player("alice");
        Socket bob = pairedWith(alice, "bob");
        send(alice, Protocol.MSG_TYPE_RESIGN, "", "");
        expect(bob, Protocol.MSG_TYPE_RESIGN);
        // A move to the former opponent now gets the same refusal as to any player who is not
        // one's opponent, which shows the pair ended.
        assertNotPaired(bob, "alice");
    }

    @Test
    void acceptedDrawOfferReachesBothAndEndsThePair() throws Exception {
        Socket alice = player("alice");
        Socket bob = pairedWith(alice, "bob");
        send(alice, Protocol.MSG_TYPE_DRAW_OFFER, "", "");
        assertEquals("", Protocol.readExtraMessage(expect(bob, Protocol.MSG_TYPE_DRAW_OFFER)));
        send(bob, Protocol.MSG_TYPE_DRAW_OFFER, "", "yes");
        assertEquals("yes", Protocol.readExtraMessage(expect(alice, Protocol.MSG_TYPE_DRAW_OFFER)));
        assertEquals("yes", Protocol.readExtraMessage(expect(bob, Protocol.MSG_TYPE_DRAW_OFFER)));
        assertNotPaired(alice, "bob");
    }

    @Test
    void playerIsDroppedWhenItsHeartbeatClosesOrFallsSilent() throws Exception {
        Socket alice = player("alice");
        pairedWith(alice, "bob");
        // Opening bob's heartbeat and closing it at once should end bob's game and drop him from
        // every list.
        heartBeat("bob").close();
        expect(alice, Protocol.MSG_TYPE_RESIGN);
        assertFalse(listOf(expect(alice, Protocol.MSG_TYPE_CLIENT_LIST)).contains("bob"));
        flushWindow();
        assertFalse(view.clients.contains("bob"));

        pairedWith(alice, "carol");
        // Carol's heartbeat sends its name once and then stays silent; the longer timeout lets the
        // server drop her before alice's read gives up.
        heartBeat("carol");
        alice.setSoTimeout(8000);
        expect(alice, Protocol.MSG_TYPE_RESIGN);
    }

    @Test
    void broadcastFromTheWindowReachesEveryClient() throws Exception {
        Socket alice = player("alice");
        Socket bob = player("bob");
        SwingUtilities.invokeAndWait(() -> {
            view.message.setText("Server restarts at noon");
            view.send.doClick();
        });
        assertEquals("Server restarts at noon", Protocol.readExtraMessage(expect(alice, Protocol.MSG_TYPE_MSG)));
        assertEquals("Server restarts at noon", Protocol.readExtraMessage(expect(bob, Protocol.MSG_TYPE_MSG)));
    }

    @Test
    void clientWhoseMainConnectionEndsIsDropped() throws Exception {
        // A connection that closes without sending a name must not disturb players who join later.
        connect(mainPort).close();
        Thread.sleep(200);
        Socket alice = player("alice");
        // Closing bob's main socket, without touching any heartbeat, is enough to end his game.
        pairedWith(alice, "bob").close();
        expect(alice, Protocol.MSG_TYPE_RESIGN);
    }

    /** A socket closed while its thread is in accept() stops listening when that thread leaves it. */
    private static void assertRefusedSoon(int port) throws Exception {
        // Tries up to 50 times, 20 ms apart, so a port gets about a second to stop listening.
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                Thread.sleep(20);
            } catch (ConnectException e) {
                return;
            }
        }
        fail("port " + port + " still accepts connections");
    }

    private void assertNotPaired(Socket player, String former) throws IOException {
        // Moves 1,1 to 1,2 are filler; only the reply type and text matter.
        send(player, Protocol.MSG_TYPE_MOVE, former, "", 1, 1, 1, 2);
        assertEquals("Player busy", Protocol.readExtraMessage(expect(player, Protocol.MSG_TYPE_ERROR)));
    }

    private Socket pairedWith(Socket inviter, String name) throws IOException {
        Socket player = player(name);
        send(inviter, Protocol.MSG_TYPE_INVITE, name, "");
        expect(inviter, Protocol.MSG_TYPE_COLOR);
        expect(player, Protocol.MSG_TYPE_COLOR);
        return player;
    }

    private Socket player(String name) throws IOException {
        Socket s = connect(mainPort);
        send(s, Protocol.MSG_TYPE_NAME, "", name);
        expect(s, Protocol.MSG_TYPE_NAME_OK);
        return s;
    }

    private Socket heartBeat(String name) throws IOException {
        Socket s = connect(heartBeatPort);
        // The heartbeat connection names its player in the sender field of a name packet.
        s.getOutputStream().write(Protocol.createPacket(Protocol.MSG_TYPE_NAME, name, "", "", 0, 0, 0, 0));
        return s;
    }

    private Socket connect(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // A 3-second read timeout turns a missing reply into a test failure rather than a hang.
        s.setSoTimeout(3000);
        sockets.add(s);
        return s;
    }

    private static void send(Socket s, int type, String to, String extra, int... move) throws IOException {
        // Any move count other than four is sent as four zeros, so callers without a move pass
        // none.
        int[] m = move.length == 4 ? move : new int[4];
        s.getOutputStream().write(Protocol.createPacket(type, "", to, extra, m[0], m[1], m[2], m[3]));
    }

    /** Reads packets until one of the type comes, and returns what follows its type byte. */
    private static byte[] expect(Socket s, int type) throws IOException {
        // DataInputStream adds no buffer of its own, so a fresh one per call loses no bytes
        // between calls.
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
            int got = in.readByte();
            // Client list packets use their own length, and every other type uses the normal
            // packet size; either way the type byte is already read, so the body is one byte
            // shorter.
            byte[] body = new byte[(got == Protocol.MSG_TYPE_CLIENT_LIST ? Protocol.CLIENT_LIST_SIZE : Protocol.PACKET_SIZE) - 1];
            in.readFully(body);
            if (got == type) return body;
        }
    }

    private static List<String> listOf(byte[] clientList) {
        return Arrays.asList(Protocol.readClientList(clientList));
    }

    private static void flushWindow() throws Exception {
        // The empty task runs only after every earlier queued task has run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
