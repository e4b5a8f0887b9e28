/*
 * Accepts connections on the heartbeat port on its own thread and has the ClientsManager start a
 * HeartBeatClient for each; a failed bind skips the loop.
 */
package chess.server.comm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeartBeatServer extends Thread{
    private int port;
    private ServerSocket socket;
    private boolean run;
    private ClientsManager man;
    
    public HeartBeatServer(int port, ClientsManager man){
        try {
            this.port = port;
            this.man = man;
            socket = new ServerSocket(port);
        } catch (IOException ex) { man.printToServerConsole("Could not open port " + port + ": " + ex.getMessage()); }
    }
    
    @Override
    public void run(){
        run = socket != null;
        while (run){
            try {
                // Accept failures are ignored, and the loop goes on until run is cleared.
                Socket client = socket.accept();
                man.newHeartBeatClient(client);
            } catch (IOException ex) {}
        }
    }
    
    public void closeConnection(){
        // Clearing run first makes the accept failure caused by the close end the loop instead of
        // retrying.
        run = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ex) {
            Logger.getLogger(HeartBeatServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
