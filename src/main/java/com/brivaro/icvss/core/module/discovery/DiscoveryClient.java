/*
 * Finds a master by UDP broadcast. start stores the target host, port and listener, then opens the
 * socket. sendDiscoveryRequest broadcasts {"method":"disreq","seq":n} to that target. A "disres"
 * reply calls the listener's onMasterFound with the sender's "from" id, its IP address and its
 * "ctrlport". sendDiscoveryRequest depends on a successful start, because it uses host, port and
 * client. stop closes the socket and clears it.
 */
package com.brivaro.icvss.core.module.discovery;

import com.brivaro.icvss.nio.base.PacketListener;
import com.brivaro.icvss.nio.socket.SimpleUDPSocket;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryClient {
    
    private final static String TAG = "dClient";
    private SimpleUDPSocket client;
    
    private String host;
    private int port;
    
    private int seq = 0;
    private DiscoveryListener listener = null;

    private String masterAddress = null;

    public boolean start(String host, int port, DiscoveryListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        try {
            // messageListener is a field initializer, so it is already set when start runs.
            client = new SimpleUDPSocket(messageListener);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    private PacketListener messageListener = new PacketListener() {
        
        @Override
        public void onMessage(String msg, SocketAddress remote) {
            ELog.d(TAG, "SlaveDiscovery on Message: " + msg + ", from " + remote.toString());
            
            // parse json
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(msg);
                ELog.d(TAG, "json: " , jsonObject.toString());
                
                String m = jsonObject.optString("method");
                // optString returns "" for a missing key, so this comparison cannot throw on a
                // reply that has no method.
                if (m.equals("disres")) {

                    ELog.d(TAG, "found master : " + remote.toString());
                    // A missing "from" is passed as "" and a missing "ctrlport" as 0. The IP
                    // address is taken from the packet's sender, not from the JSON.
                    listener.onMasterFound(jsonObject.optString("from") 
                            ,((InetSocketAddress)remote).getAddress().getHostAddress()
                            ,jsonObject.optInt("ctrlport"));

                }
                else {
                    ELog.d(TAG, "not found method : " + m);
                }
                
            } catch (Exception e) {
                
                // A malformed message, or an exception thrown by the listener, is only printed,
                // and the packet is dropped.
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
    
    public interface DiscoveryListener {
        void onMasterFound(String id, String ip, int ctrlPort);
    }

    private static DiscoveryClient instance = null;
    
    public static DiscoveryClient getInstance() {
        // Creates the instance on the first call; a later call that finds it set returns the
        // stored instance.
        if (instance == null) {
            synchronized (DiscoveryClient.class) {
                instance = new DiscoveryClient();
            }
        }
        return instance;
    }
    
    private DiscoveryClient() {
    }

    public void sendDiscoveryRequest() {
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("method", "disreq");
            // Post-increment, so the first request carries seq 0, the next 1, and so on.
            jsonObj.put("seq", seq++);
            
            InetSocketAddress address = new InetSocketAddress(host, port);
            client.broadcast(jsonObj.toString(), address);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    public void stop() {
        if (client != null) {
            ELog.d(TAG, "[DiscoveryService] begin to close socket");
            client.close();
            // Clearing the field makes a second stop a no-op.
            client = null;
        }
    }


}
