/*
 * Runs the chess server behind a Swing panel that shows a log, the connected players, a spinner
 * for how many moves pass before players must chat, and a field whose button sends text to every
 * client. start builds one ClientsManager bound to this view and gives it to both the main server
 * and the heartbeat server, so they share it. Server code reports back through console,
 * addToClientsList and removeClientFromList, each queued onto the Swing event thread. main starts
 * the servers on the protocol ports and stops them when the window closes.
 */
package chess.server.gui;

import chess.server.comm.ChessServer;
import chess.server.comm.ClientsManager;
import chess.server.comm.HeartBeatServer;
import chess.server.comm.Protocol;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class ChessServerGUIView extends JPanel{
    
    /**
     * These fields are package-private, and the tests in this package read the log and players
     * list and drive the spinner, field and button directly.
     */
    final JTextArea log = new JTextArea(20, 50);
    final DefaultListModel<String> clients = new DefaultListModel<String>();
    /**
     * Starts at 10 moves and allows 1 to 1000 in steps of 1.
     */
    final JSpinner nrMovesToChat = new JSpinner(new SpinnerNumberModel(10, 1, 1000, 1));
    final JTextField message = new JTextField(30);
    final JButton send = new JButton("Send to all");
    /**
     * Stays null until start runs, and the send button's listener calls it, so start must come
     * before the button is used.
     */
    private ClientsManager manager;
    
    public ChessServerGUIView(){
        super(new BorderLayout());
        log.setEditable(false);
        JList<String> clientsList = new JList<String>(clients);
        JScrollPane clientsPane = new JScrollPane(clientsList);
        clientsPane.setBorder(BorderFactory.createTitledBorder("Players"));
        
        JPanel settings = new JPanel();
        settings.add(new JLabel("Moves before chat:"));
        settings.add(nrMovesToChat);
        
        JPanel broadcast = new JPanel();
        broadcast.add(message);
        broadcast.add(send);
        send.addActionListener(e -> {
            manager.sendToAllClients(message.getText());
            message.setText("");
        });
        
        add(settings, BorderLayout.NORTH);
        add(new JScrollPane(log), BorderLayout.CENTER);
        add(clientsPane, BorderLayout.EAST);
        add(broadcast, BorderLayout.SOUTH);
    }
    
    /** Starts both servers on the given ports; the returned task closes them. */
    Runnable start(int mainPort, int heartBeatPort){
        // The manager gets this view so it can log and update the players list.
        manager = new ClientsManager(this);
        ChessServer server = new ChessServer(mainPort, manager);
        HeartBeatServer heartBeat = new HeartBeatServer(heartBeatPort, manager);
        server.start();
        heartBeat.start();
        return () -> {
            server.closeConnection();
            heartBeat.closeConnection();
        };
    }
    
    public void console(String msg){
        // Callers may be server threads, so the append is queued onto the event thread rather than
        // done in place.
        SwingUtilities.invokeLater(() -> log.append(msg + "\n"));
    }
    
    public void addToClientsList(String name){
        SwingUtilities.invokeLater(() -> clients.addElement(name));
    }
    
    public void removeClientFromList(String name){
        SwingUtilities.invokeLater(() -> clients.removeElement(name));
    }
    
    public int getNrMovesToChat(){
        // The model was built from int values, so its value is an Integer and the cast holds.
        return (Integer) nrMovesToChat.getValue();
    }
    
    public static void main(String[] args){
        SwingUtilities.invokeLater(() -> {
            ChessServerGUIView view = new ChessServerGUIView();
            Runnable stop = view.start(Protocol.MAIN_PORT, Protocol.HEART_BEAT_PORT);
            JFrame frame = new JFrame("Chess server");
            // Closing is left to the listener so both servers are closed before the process exits.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter(){
                @Override
                public void windowClosing(WindowEvent e){
                    stop.run();
                    System.exit(0);
                }
            });
            frame.add(view);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
