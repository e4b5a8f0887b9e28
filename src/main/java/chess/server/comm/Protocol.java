/*
 * Defines the wire format used on both ports: a fixed-size packet made of a one-byte type, two
 * 32-byte name fields, a 128-byte text field and four move bytes, plus a separate 1025-byte
 * client-list packet. Writers build the whole packet with the type byte first. Readers get the
 * body without that byte, so their offsets start at the from field. Strings use the platform
 * default encoding and are padded with zero bytes, which the readers' trim removes.
 */
package chess.server.comm;

public class Protocol {
    
    public static final int MAIN_PORT = 45000;
    public static final int HEART_BEAT_PORT = 45001;
    
    /**
     * Type codes travel as a single byte and are read back as a signed value.
     */
    public static final int MSG_TYPE_ERROR = 0;
    public static final int MSG_TYPE_MOVE = 1;
    public static final int MSG_TYPE_MSG = 2;
    public static final int MSG_TYPE_PAIR = 3;
    public static final int MSG_TYPE_CLIENT_LIST = 4;
    public static final int MSG_TYPE_NAME = 5;
    public static final int MSG_TYPE_COLOR = 6;
    public static final int MSG_TYPE_INVITE = 7;
    public static final int MSG_TYPE_RESIGN = 8;
    public static final int MSG_TYPE_DRAW_OFFER = 9;
    public static final int MSG_TYPE_MUST_CHAT = 10;
    public static final int MSG_TYPE_HEART_BEAT = 11;
    public static final int MSG_TYPE_NAME_OK = 12;
    
    private static final int MSG_TYPE_BYTES = 1;
    private static final int FROM_CLIENT_BYTES = 32;
    private static final int TO_CLIENT_BYTES = 32;
    private static final int EXTRA_MSG_BYTES = 128; 
    private static final int MOVES_BYTES = 4;
    
    /**
     * 1 + 32 + 32 + 128 + 4 = 197 bytes, which puts from at offset 1, to at 33, the text at 65 and
     * the moves at 193.
     */
    public static final int PACKET_SIZE = MSG_TYPE_BYTES + FROM_CLIENT_BYTES + TO_CLIENT_BYTES + EXTRA_MSG_BYTES + MOVES_BYTES;
    
    public static final int CLIENT_LIST_SIZE = 1025;
    
    /**
     * Each string must fit the byte width of its field: a longer one spills into the next field,
     * and one that reaches past the end of the packet makes arraycopy throw.
     */
    public static byte[] createPacket(int msg_type_int, String from_client_s, String to_client_s, String extra_msg_s, byte[] moves){
        byte[] data = new byte[PACKET_SIZE];
        byte[] msg_type_b = new byte[]{(byte)msg_type_int};
        byte[] from_client_b = from_client_s.getBytes();
        byte[] to_client_b = to_client_s.getBytes();
        byte[] extra_msg_b = extra_msg_s.getBytes();
        
        System.arraycopy(msg_type_b,0,data,0,msg_type_b.length);
        System.arraycopy(from_client_b,0,data,MSG_TYPE_BYTES,from_client_b.length);
        System.arraycopy(to_client_b,0,data,MSG_TYPE_BYTES+FROM_CLIENT_BYTES,to_client_b.length);
        System.arraycopy(extra_msg_b,0,data,MSG_TYPE_BYTES+FROM_CLIENT_BYTES+TO_CLIENT_BYTES,extra_msg_b.length);
        System.arraycopy(moves,0,data,MSG_TYPE_BYTES+FROM_CLIENT_BYTES+TO_CLIENT_BYTES+EXTRA_MSG_BYTES,moves.length);
        
        return data;    
    }
    
    public static byte[] createPacket(int msg_type_int, String from_client_s, String to_client_s, String extra_msg_s, int x1, int y1, int x2, int y2){
        byte[] data = new byte[PACKET_SIZE];
        byte[] msg_type_b = new byte[]{(byte)msg_type_int};
        byte[] from_client_b = from_client_s.getBytes();
        byte[] to_client_b = to_client_s.getBytes();
        byte[] extra_msg_b = extra_msg_s.getBytes();
        // Each coordinate is cast to a byte, which keeps its low eight bits.
        byte[] moves_b = new byte[]{(byte)x1,(byte)y1,(byte)x2,(byte)y2};

        System.arraycopy(msg_type_b,0,data,0,msg_type_b.length);
        System.arraycopy(from_client_b,0,data,MSG_TYPE_BYTES,from_client_b.length);
        System.arraycopy(to_client_b,0,data,MSG_TYPE_BYTES+FROM_CLIENT_BYTES,to_client_b.length);
        System.arraycopy(extra_msg_b,0,data,MSG_TYPE_BYTES+FROM_CLIENT_BYTES+TO_CLIENT_BYTES,extra_msg_b.length);
        System.arraycopy(moves_b,0,data,MSG_TYPE_BYTES+FROM_CLIENT_BYTES+TO_CLIENT_BYTES+EXTRA_MSG_BYTES,moves_b.length);

        return data;    
    }
    
    public static byte[] createPacketClientList(String[] clientList){
        byte[] data = new byte[CLIENT_LIST_SIZE];
        StringBuilder sb = new StringBuilder();
        for (String c : clientList){
            // A name that would push the list past 1024 bytes is skipped, though later shorter
            // names may still fit; each kept name ends with '*', as in "ann*bob*".
            if (sb.toString().getBytes().length + (c + "*").getBytes().length > CLIENT_LIST_SIZE - MSG_TYPE_BYTES) continue;
            sb.append(c); sb.append("*");
        }
        byte[] list_b = sb.toString().getBytes();
        byte[] msg_type_b = new byte[]{(byte)MSG_TYPE_CLIENT_LIST};
        System.arraycopy(msg_type_b,0,data,0,msg_type_b.length);
        System.arraycopy(list_b, 0, data, msg_type_b.length, list_b.length);
        return data;
    }
    
    /**
     * Expects the 1024-byte body without the type byte.
     */
    public static String[] readClientList(byte[] data){
        
        byte[] list_b = new byte[1024];
        System.arraycopy(data,0,list_b,0,list_b.length);
        String list_s = new String(list_b);
        // A limit of -1 keeps trailing pieces, so "ann*bob*" plus padding yields ann, bob and a
        // final element holding the zero padding.
        String[] list = list_s.split("\\*",-1);
        return list;
    }
    
    public static int readMsgType(byte[] data){
        return data[0];
    }
    
    /**
     * Readers take the 196-byte body, so from starts at 0, to at 32, the text at 64 and the moves
     * at 192; a body of any other length gives null.
     */
    public static String readClientFrom(byte[] data){
        if (!check(data)) return null;
        byte[] client_b = new byte[FROM_CLIENT_BYTES];
        System.arraycopy(data, 0, client_b, 0, FROM_CLIENT_BYTES);
        return new String(client_b).trim();
    }
    
    public static String readClientTo(byte[] data){
       if (!check(data)) return null;
       byte[] client_b = new byte[TO_CLIENT_BYTES];
       System.arraycopy(data,FROM_CLIENT_BYTES,client_b,0,TO_CLIENT_BYTES);
       return new String(client_b).trim();
    }
    
    public static String readExtraMessage(byte[] data){
        if (!check(data)) return null;
        byte[] msg_b = new byte[EXTRA_MSG_BYTES];
        System.arraycopy(data,FROM_CLIENT_BYTES+TO_CLIENT_BYTES,msg_b,0,EXTRA_MSG_BYTES);
        return new String(msg_b).trim();
    }
    
    /**
     * Returns x1, y1, x2, y2 in the order createPacket wrote them.
     */
    public static byte[] readMoves(byte[] data){
        if (!check(data)) return null;
        byte[] moves_b = new byte[MOVES_BYTES];
        System.arraycopy(data,FROM_CLIENT_BYTES+TO_CLIENT_BYTES+EXTRA_MSG_BYTES,moves_b,0,MOVES_BYTES);
        
        return moves_b;
    }
    
    private static boolean  check(byte[] data){
        if (data.length != Protocol.PACKET_SIZE - Protocol.MSG_TYPE_BYTES){
            System.out.println("Invalid packet size");
            return false;
        }
        return true;
    }

}
