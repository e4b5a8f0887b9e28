/*
 * Watches a player's heartbeat connection, where each read waits at most five seconds and a NAME
 * packet records which player the connection belongs to. A timeout, a read error or end of stream
 * closes it and, through the ClientsManager, that player's main connection.
 */
package chess.server.comm;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class HeartBeatClient extends Thread{
    private static final int CONNECTION_TIME_OUT = 5000;
    private Socket socket;
    private InputStream hbis;
    private String cName;
    private boolean run;
    private ClientsManager manager;
    
    public HeartBeatClient(Socket socket, ClientsManager manager){
        try {
            this.socket = socket;
            this.socket.setSoTimeout(CONNECTION_TIME_OUT);
            this.manager = manager;
            hbis = this.socket.getInputStream();
        } catch (IOException ex) {}
    }
    
    @Override
    public void run(){
        run = true;
        int readBytes = 0;
        byte[] in = null;
        while (run){
            try {
                in = new byte[1];
                readBytes = hbis.read(in, 0, 1);
               
                if (readBytes != -1){
                    int msg_type = Protocol.readMsgType(in);
                    // Only a NAME packet has its body read here; any other type byte is consumed
                    // alone and ignored.
                    if (msg_type == Protocol.MSG_TYPE_NAME){
                        in = new byte[Protocol.PACKET_SIZE - 1];
                        hbis.readNBytes(in,0,Protocol.PACKET_SIZE-1);
                        cName = Protocol.readClientFrom(in);
                    }
                    
                } else {
                    run = false;
                    closeConnection();
                }
            } catch (IOException ex) {
                // A read timeout arrives as an IOException, so five seconds of silence drops the
                // player.
                closeConnection();
                break;
            }
        }
    }
    
    public void closeConnection() {
        try {            
            run = false;
            // Until a NAME packet arrives the name is null, so only this heartbeat connection is
            // closed.
            if (cName != null && !cName.isEmpty()){
                manager.closeClientConnection(cName);
            }
            if (hbis != null) hbis.close();
            if (socket != null) socket.close();
        } catch (IOException ex) {
        }
    }
}
