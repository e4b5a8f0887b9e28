/*
 * Serves one connected player on its own thread. It reads one type byte, then a body whose size
 * depends on the type, and dispatches on the type to the shared ClientsManager for pairing, moves,
 * chat, resignation, draws and naming. The manager calls the public send methods here to push
 * packets to this player, so writes can come from other threads while this one blocks on a read.
 * The client starts under a placeholder name and takes its chosen name after a NAME packet passes
 * the manager's check.
 */
package chess.server.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class ChessClient extends Thread{
    
    /**
     * The manager finds this client by whatever value this holds at the time, both for routing and
     * for closing.
     */
    private String clientName;
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    private boolean run;
    private byte[] in;
    private ClientsManager manager;
    
    public ChessClient(Socket socket, String clientName, ClientsManager manager){
        this.socket = socket;
        this.clientName = clientName; 
        this.manager = manager;
        try {
            is = socket.getInputStream();
            os = socket.getOutputStream();
        } catch (UnknownHostException ex) {
        } catch (IOException ex) {
        }
    }
    
    @Override
    public void run(){
        run = true;
        int readBytes = 0;
        while (run){
            try {
                in = new byte[1];
                // Blocks until one byte arrives; -1 means the peer closed the stream.
                readBytes = is.read(in, 0, 1);
                if (readBytes != -1){
                    int msg_type = Protocol.readMsgType(in);
                    String from_client;
                    String to_client;
                    String extra_msg;
                    // client list packets are only skipped
                    if (msg_type == Protocol.MSG_TYPE_CLIENT_LIST){
                        in = new byte[Protocol.CLIENT_LIST_SIZE-1];
                        // The 1024-byte client-list body (CLIENT_LIST_SIZE minus the type byte)
                        // must be consumed in full so that the next read starts on a type byte.
                        is.readNBytes(in, 0, Protocol.CLIENT_LIST_SIZE-1);
                        continue;
                    }
                    in = new byte[Protocol.PACKET_SIZE - 1];
                    // Blocks until the 196-byte body (PACKET_SIZE 197 minus the type byte) is read
                    // or the stream ends; the Protocol readers expect exactly this length.
                    is.readNBytes(in,0,Protocol.PACKET_SIZE-1);
                    
                    switch (msg_type){
                        case Protocol.MSG_TYPE_MOVE:
                            from_client = getClientName();
                            manager.printToServerConsole("Received from client "+ from_client + "::");
                            to_client = Protocol.readClientTo(in);
                            // The move is relayed only when the manager's pair map links sender
                            // and target; otherwise this client, not the target, gets an ERROR
                            // packet.
                            if (manager.areClientsPaired(from_client, to_client)){
                                byte[] move = Protocol.readMoves(in);
                                manager.printToServerConsole(from_client+" move against "+to_client+": " + move[0] + ","+move[1] + " " + move[2] + ","+move[3] );
                                manager.sendMoveToClient(from_client, to_client, move); //from -> to
                            } else {
                                sendErrorMsg(to_client,"Player busy");
                            }   break;
                        case Protocol.MSG_TYPE_MSG:
                            from_client = getClientName();
                            extra_msg = Protocol.readExtraMessage(in);
                            manager.printToServerConsole(from_client + ": " + extra_msg);
                            if (manager.isClientPaired(from_client)){
                                String opponent = manager.getPairedPlayer(from_client); // from->his opponent
                                manager.printToServerConsole("Client "+from_client+" is paired with "+opponent);
                                manager.sendMsgToClient(opponent, from_client, extra_msg);
                            }
                            // The text "closeconnection" closes this client after any relay to the
                            // opponent, which also unpairs it and sends the opponent a
                            // resignation.
                            if (extra_msg.equals("closeconnection")){
                                manager.closeClientConnection(getClientName());
                            } 
                            break;
                        case Protocol.MSG_TYPE_NAME:
                            // Trimming strips the zero padding of the fixed field; the trimmed
                            // string is what gets stored and compared.
                            String name = Protocol.readExtraMessage(in).trim();
                            // A true result leaves the manager's registration flag set until
                            // addToTakenNames clears it, so the two calls must run back to back as
                            // they do here.
                            if (manager.isNameAvailable(name)){
                                clientName = name;
                                manager.addToTakenNames(name);
                                byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_NAME_OK, "", "", "", 0,0,0,0);
                                send(data);
                            } else {
                                byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_ERROR, "", "", "Name taken. Choose another name", 0,0,0,0);
                                send(data);
                            }
                            // Broadcast on success and on failure alike.
                            manager.sendClientListToClients();
                            break;
                        case Protocol.MSG_TYPE_INVITE:
                            from_client = getClientName();
                            to_client = Protocol.readClientTo(in);
                            if (manager.isClientPaired(from_client) || manager.isClientPaired(to_client)){
                                // If either side is already paired, the inviter gets a chat
                                // message with the invitee as sender and the text "<name> is
                                // busy".
                                manager.sendMsgToClient(from_client, to_client, to_client + " is busy");
                            } else {
                                manager.addToPairedPlayers(from_client, to_client);
                                // Each player gets one of the two colors with even odds, in a
                                // COLOR packet that names its opponent; the two colors are always
                                // opposite.
                                if (Math.random() < 0.5){
                                    manager.sendColor(from_client, to_client, "white");
                                    manager.sendColor(to_client, from_client, "black");
                                } else {
                                    manager.sendColor(from_client, to_client, "black");
                                    manager.sendColor(to_client, from_client, "white");
                                }
                                
                            }
                            break;
                        case Protocol.MSG_TYPE_RESIGN:
                            if (manager.isClientPaired(getClientName())){
                                String opponent = manager.getPairedPlayer(getClientName());
                                manager.removePairedPlayers(getClientName(), opponent);
                                manager.sendResignationToClient(opponent);
                            }
                            break;
                        case Protocol.MSG_TYPE_DRAW_OFFER:
                            extra_msg = Protocol.readExtraMessage(in);
                            if (manager.isClientPaired(getClientName())){
                                String opponent = manager.getPairedPlayer(getClientName());
                                // An empty text field is a new offer, forwarded to the opponent.
                                // "yes" accepts, which ends the pairing and tells both players.
                                // Any other text is dropped without a reply.
                                if (extra_msg.isEmpty()) {
                                    manager.sendDrawOfferToClient(opponent);
                                } else {
                                    if (extra_msg.equals("yes")){
                                        manager.removePairedPlayers(getClientName(), opponent);
                                        manager.sendDrawOfferResponseToClient(opponent,"yes");
                                        manager.sendDrawOfferResponseToClient(getClientName(),"yes");
                                    }
                                }
                            }
                            break;
                            
                    } 
                } else {
                    // At end of stream the loop stops, and the manager drops this client and
                    // resigns any game it had on the opponent's side.
                    run = false;
                    manager.closeClientConnection(getClientName());
                } 
            } catch (IOException ex) {
                // This also catches the failure caused by closeConnection closing the socket; by
                // then run is false, so the loop exits.
                manager.closeClientConnection(getClientName());
            }   
        } 
    }
    
    public String getClientName(){
        return clientName;
    }
    
    public void sendMove(String from_client, byte[] move){
        System.out.println("Sending move to client " + from_client);
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_MOVE,from_client,getClientName(),"",move);
        send(data);
    }
    
    /**
     * The from field carries this client's own name and the to field carries the sender's name.
     */
    public void sendMsg(String from_client, String msg){
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_MSG, getClientName(), from_client,msg , 0, 0, 0, 0);
        send(data);
    }
    
    public void sendResignation(){
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_RESIGN, "","","",0,0,0,0);
        send(data);
    }
    
    public void sendDrawOffer(){
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_DRAW_OFFER, "", "", "", 0,0,0,0);
        send(data);
    }
    
    public void sendDrawResponse(String response){
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_DRAW_OFFER, getClientName(), "", response, 0,0,0,0);
        send(data);
    }
    
    public void sendMustChat(){
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_MUST_CHAT, getClientName(),"", "", 0,0,0,0);
        send(data);
    }
    
    private void sendErrorMsg(String to_client, String extra_msg){
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_ERROR, getClientName(), to_client, extra_msg,0,0,0,0);
        send(data);
    }
    
    /**
     * Runs on other clients' threads as well as this one; a write failure closes this client
     * through the manager.
     */
    public void send(byte[] data){
        try {
            os.write(data);
            os.flush();
        } catch (IOException ex) {
            manager.closeClientConnection(getClientName());
            
        }
    }
    
    /**
     * Nulling each stream makes repeated calls skip it; closing the socket makes a read blocked in
     * run throw, which ends that loop.
     */
    public void closeConnection(){
        System.out.println("Closing connection with client " + getClientName());
        run = false;
        try {
            if (is != null){
                is.close();
                is = null;
            }
            if (os != null){
                os.close();
                os = null;
            }
            if (socket != null){
                socket.close();
                socket = null;
            } 
        } catch (IOException ex) {
        }
    }
    
    /**
     * Equality is by client name only, which the manager's contains check in addNewClient uses.
     */
    @Override
    public boolean equals(Object o){
        ChessClient c = (ChessClient)o;
        return c.getClientName().equals(getClientName());
    }
    
}
