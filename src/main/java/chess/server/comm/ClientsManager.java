/*
 * Holds the state shared by all client threads: the connected ChessClients, a two-way map of
 * paired players, move counters per player and the set of registered names. Client threads call
 * its synchronized methods to route packets by name. Each lookup walks the list to the first
 * matching name and calls that client's send method. Move counting triggers the periodic MUST_CHAT
 * prompt, and name registration uses a flag with wait and notifyAll so that a check and the add
 * that follows it act as one step.
 */
package chess.server.comm;

import chess.server.gui.ChessServerGUIView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientsManager{
    
    /**
     * Joined with tempNameCounter to give each connection a distinct placeholder name;
     * placeholders are not added to takenNames here, so the client list does not show them.
     */
    private static final String TEMP_NAME_PREFIX = "#_%%&:"; //temp key
    private int counter = 1;
    private List<ChessClient> clients;
    private ChessServerGUIView gui;
    private Map<String, String> pairedPlayers;
    private Map<String, Integer> moves;
    private Set<String> takenNames;
    private int tempNameCounter = 0;
    /**
     * Set while a name found available has not yet been added; other isNameAvailable callers wait
     * on it.
     */
    private boolean addingNewName = false;
    
    public ClientsManager(ChessServerGUIView gui){
        clients = new ArrayList<ChessClient>();
        pairedPlayers = new HashMap<String, String>();
        moves = new HashMap<String, Integer>();
        this.gui = gui;
        takenNames = new HashSet<String>();
    }
    
    public synchronized void addNewClient(Socket socket){
            ChessClient cc = new ChessClient(socket,TEMP_NAME_PREFIX+(tempNameCounter++), this);
            if (!clients.contains(cc)) {
                clients.add(cc);
                clients.get(clients.size()-1).start();
                gui.console("Client connected and added");
            }
            counter++;
    }
    
    public synchronized void addToPairedPlayers(String p1, String p2){
        // Storing both directions lets a lookup from either player give the other; both counters
        // restart at zero for the new game.
        pairedPlayers.put(p1, p2);
        pairedPlayers.put(p2, p1);
        moves.put(p1, 0);
        moves.put(p2, 0);
    }
    
    public synchronized void removePairedPlayers(String p1, String p2){
        pairedPlayers.remove(p1);
        pairedPlayers.remove(p2);
    }
    
    public synchronized void sendColor(String toclient, String againstClient, String color){
        // Only the first client with a matching name gets the packet; an unknown name sends
        // nothing.
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_COLOR, toclient, againstClient, color, 0,0,0,0);
        for (int i = 0; i < clients.size(); i++){
            System.out.println(clients.get(i).getClientName() + "," + toclient + "<<");
            if (clients.get(i).getClientName().equals(toclient)){
                clients.get(i).send(data);
                break;
            }
        } 
    }
    
    public synchronized void sendClientListToClients(){
        // Only registered names are listed, in the set's unspecified order, but every connected
        // client receives the list, including those still under a placeholder.
        String[] cnames = takenNames.toArray(new String[takenNames.size()]);
        byte[] clist = Protocol.createPacketClientList(cnames);
        for (int i = 0; i < clients.size(); i++)
            clients.get(i).send(clist);
    }
    
    public synchronized void sendMsgToClient(String clientName, String fromClient, String msg){
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).getClientName().equals(clientName)){
                clients.get(i).sendMsg(fromClient, msg);
                break;
            }
    }
    
    public synchronized void sendResignationToClient(String clientName){
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).getClientName().equals(clientName)){
                clients.get(i).sendResignation();
                break;
            }
    }
    
    public synchronized void sendDrawOfferToClient(String clientName){
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).getClientName().equals(clientName)){
                clients.get(i).sendDrawOffer();
                break;
            }    
    }
    
    public synchronized void sendDrawOfferResponseToClient(String clientName, String response){
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).getClientName().equals(clientName)){
                clients.get(i).sendDrawResponse(response);
                break;
            }  
    }
    
    public void sendMustChatToClient(String clientName){
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).getClientName().equals(clientName)){
                clients.get(i).sendMustChat();
                break;
            }  
    }
    
    public void newHeartBeatClient(Socket heartBeatSocket){
        new HeartBeatClient(heartBeatSocket, this).start();
    }
    
    /**
     * True when either direction of the map links the two names.
     */
    public boolean areClientsPaired(String c1, String c2){
        String p1 = pairedPlayers.get(c1);
        String p2 = pairedPlayers.get(c2);
        return (p1 != null && p1.equals(c2)) || (p2 != null && p2.equals(c1));
    }
    
    public synchronized boolean isClientPaired(String c){
        return pairedPlayers.containsKey(c);
    }
    
    public synchronized void sendMoveToClient(String from_client, String to_client, byte[] move){
        from_client = from_client.trim();
        to_client = to_client.trim();
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).getClientName().equals(to_client)){
                clients.get(i).sendMove(from_client, move);
                break;
            }
        // Both counters rise on every move, so each holds the total moves played in the game since
        // the last reset.
        moves.put(to_client, moves.get(to_client)+1);
        moves.put(from_client, moves.get(from_client)+1);
        // With a chat interval of 4, the counters reach 4 after each side has moved twice; both
        // are then reset and both players get MUST_CHAT. Because the test is equality, an interval
        // of zero or less never matches.
        if (moves.get(to_client) == gui.getNrMovesToChat()){
            moves.put(to_client,0);
            moves.put(from_client,0);
            sendMustChatToClient(to_client);
            sendMustChatToClient(from_client);
        }
    }
    
    
    public synchronized void sendToAllClients(String msg) {
        byte[] data = Protocol.createPacket(Protocol.MSG_TYPE_MSG, "", "", msg, 0,0,0,0);
        for (ChessClient c : clients){
            c.send(data);
        }
    }
    
    public synchronized boolean isNameAvailable(String name){
        // wait releases the monitor, so addToTakenNames can run and clear the flag before the loop
        // checks it again.
        while(addingNewName){try {wait();} catch (InterruptedException ex) {}}
        addingNewName = !takenNames.contains(name); // held until addToTakenNames
        return addingNewName;
    }
    
    /**
     * Once the name is stored and shown, clears the flag and wakes every waiting isNameAvailable
     * caller.
     */
    public synchronized void addToTakenNames(String name){
        addingNewName = true;
        takenNames.add(name);
        gui.addToClientsList(name);
        gui.console("Client name updated to: " + name);
        addingNewName = false;
        notifyAll(); 
    }
    
    public synchronized void printToServerConsole(String msg){
        gui.console(msg);
    }
    
    public synchronized String getPairedPlayer(String client){
        return pairedPlayers.get(client);
    }
    
    /**
     * Acts only on the first client with this name; an unknown name, as on a second call for the
     * same client, changes nothing.
     */
    public synchronized void closeClientConnection(String clientName){     
        int i = 0;
        while(i < clients.size()){
            if (!clients.get(i).getClientName().equals(clientName)) i++;
            else{
                // Closing first makes that client's blocked read fail; its resulting call back
                // here waits for this lock and then finds no match.
                clients.get(i).closeConnection();
                
                if (isClientPaired(clientName)){
                    String pairedPlayer = pairedPlayers.get(clientName);
                    pairedPlayers.remove(clientName);
                    pairedPlayers.remove(pairedPlayer);
                    sendResignationToClient(pairedPlayer);
                }
                
                // Dropping the name from the GUI, the list and takenNames frees it for reuse, and
                // the remaining clients get the refreshed list.
                gui.removeClientFromList(clientName);
                clients.remove(i);
                takenNames.remove(clientName);
                sendClientListToClients(); 
                break;
            }
        }
    }
    
}
