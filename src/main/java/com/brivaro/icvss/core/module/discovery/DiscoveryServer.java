/*
 * Answers discovery requests on a multicast socket. start stores the group address, port, local id
 * and control port, then opens the socket with messageListener. Each "disreq" gets the reply
 * {"method":"disres","from":localId,"ctrlport":ctrlPort,"seq":n}, sent back to the requester's
 * address in the format DiscoveryClient expects. setLocalId changes the id used in later replies,
 * and stop closes the socket.
 */
package com.brivaro.icvss.core.module.discovery;

import com.brivaro.icvss.nio.base.PacketListener;
import com.brivaro.icvss.nio.socket.SimpleMulticastSocket;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.SocketAddress;

import org.json.JSONObject;

public class DiscoveryServer {

    private final static String TAG = "dService";
    private SimpleMulticastSocket socket;
    private String address;
    private int port;
    private int ctrlPort;
    /**
     * While this is null, org.json's put removes the "from" key, so the reply has no "from" and
     * the client reads it as "".
     */
    private String localId = null;

    /**
     * This counter belongs to the server and counts the replies it sends; it does not echo the seq
     * in the request.
     */
    private int seq = 0;
    
    
    public boolean start(String address, int port, String localId, int ctrlPort) {
        
        this.address = address;
        this.port = port;
        this.localId = localId;
        this.ctrlPort = ctrlPort;
        
        try {
            ELog.d(TAG, "open multicast socket");
            socket = new SimpleMulticastSocket(this.address, this.port, messageListener);
            
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    private PacketListener messageListener = new PacketListener() {
        
        @Override
        public void onMessage(String msg, SocketAddress remote) {
            ELog.d(TAG, "on Message: " + msg + ", from " + remote.toString());
            
            // parse json
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(msg);
                
                String m = jsonObject.optString("method");
                if (m.equals("disreq")) {
                    
                    // reply

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("method", "disres");
                    jsonObj.put("from", localId);
                    jsonObj.put("ctrlport", ctrlPort);
                    // Post-increment, so the first reply carries seq 0.
                    jsonObj.put("seq", seq++);
                    
                    ELog.d(TAG, "reply: " + jsonObj.toString());
                    // The reply goes to the address the request came from, not to the multicast
                    // group.
                    socket.broadcastTo(jsonObj.toString(), remote);
                    
                }
                else {
                    ELog.d(TAG, "not found method : " + m);
                }
                
            } catch (Exception e) {
                
                // A malformed request is only printed, and no reply is sent.
                e.printStackTrace();
            }
            
        }
        
        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onBinary(byte[] b, SocketAddress remote) {
        }
    };

    private static DiscoveryServer instance = null;
    
    public static DiscoveryServer getInstance() {
        if (instance == null) {
            synchronized (DiscoveryServer.class) {
                // Creates the instance on the first call; a later call that finds it set returns
                // the stored instance.
                instance = new DiscoveryServer();
            }
        }
        return instance;
    }
    
    private DiscoveryServer() {
    }
    
    
    public void stop() {
        if (socket != null) {
            ELog.d(TAG, "[DiscoveryService] begin to close socket");
            socket.close();
            // Clearing the field makes a second stop a no-op.
            socket = null;
        }
        
    }
    
    public void setLocalId(String id) {
        // onMessage reads localId on each request, so the new id is used from the next reply on.
        localId = id;
    }
    
}
