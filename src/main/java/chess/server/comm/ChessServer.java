/*
 * Accepts connections on the game port on its own thread and passes each socket to the
 * ClientsManager, which starts a ChessClient for it.
 */
package chess.server.comm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ChessServer extends Thread{
    
    private int port;
    private ServerSocket server;
    private ClientsManager manager;
    private boolean run;
    
    public ChessServer(int port, ClientsManager manager){
        this.port = port;
        this.manager = manager;
        try {
            server = new ServerSocket(port);
        } catch (IOException ex) {
            manager.printToServerConsole("Could not open port " + port + ": " + ex.getMessage());
        }
    }
    
    @Override
    public void run(){
         try {
            // A failed bind in the constructor leaves server null, so the thread ends at once.
            run = server != null;
            while (run){
                Socket s = server.accept();
                manager.addNewClient(s);
            }
        } catch (IOException ex) {
            // Any accept failure, including the one raised when closeConnection closes the socket,
            // ends the loop.
            closeConnection();
        }   
    }
    
    public void closeConnection(){
        run = false;
        try {
            if (server != null){
                server.close();
                server = null;
            }
        } catch (IOException ex) {
        }
    }
    
}
