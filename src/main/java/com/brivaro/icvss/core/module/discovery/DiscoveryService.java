/*
 * Answers multicast discovery requests through one shared instance. start stores the device name
 * and control port, then opens a multicast socket on the given group and port with the listener
 * attached. The listener replies to each "disreq" JSON message with a "disres" JSON holding that
 * name, the control port and a running sequence number. setDeviceName changes the name that later
 * replies carry, and close releases the socket.
 */
package com.brivaro.icvss.core.module.discovery;

import com.brivaro.icvss.nio.base.PacketListener;
import com.brivaro.icvss.nio.socket.SimpleMulticastSocket;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.SocketAddress;

import org.json.JSONObject;

public class DiscoveryService {
    private final static String TAG = "dService";
    private SimpleMulticastSocket channel = null;
    private String group = null;
    private int port = 0;
    private String deviceName = null;
    private int ctrlPort = 0;
    private int seq = 0;

    /**
     * 单例模式
     */
    private static DiscoveryService instance;
    public static DiscoveryService getInstance() {
        if (null == instance) {
            synchronized (DiscoveryService.class) {
                instance = new DiscoveryService();
            }
        }
        return instance;
    }

    /**
     * 构造方法私有化
     */
    private DiscoveryService() {

    }

    /**
     * 开启本地服务
     * @param group 组播地址
     * @param port  服务端口
     * @param name  本地名称
     * @param ctrlPort  控制端口
     * @return  开启状态
     */
    public boolean start(String group, int port, String name, int ctrlPort) {
        this.group = group;
        this.port = port;
        this.deviceName = name;
        this.ctrlPort = ctrlPort;
        // The values are stored before the socket opens because the listener reads deviceName and
        // ctrlPort each time it builds a reply. On IOException, false is returned and channel
        // keeps its earlier value.
        try {
            ELog.d(TAG, "open multicast socket");
            channel = new SimpleMulticastSocket(this.group, this.port, listener);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 组播发现请求监听器
     */
    private PacketListener listener = new PacketListener() {
        @Override
        public void onMessage(String message, SocketAddress endpoint) {
            ELog.d(TAG, "on Message: " + message + ", from " + endpoint.toString());
            try {
                JSONObject json = new JSONObject(message);
                // optString with no fallback gives an empty string when "method" is missing, so
                // equals never sees null and such messages go to the else branch.
                String method = json.optString("method");
                if (method.equals("disreq")) {
                    JSONObject response = new JSONObject();
                    response.put("method", "disres");
                    response.put("from", deviceName);
                    response.put("ctrlport", ctrlPort);
                    // seq starts at 0 and rises by one per reply, so the first reply carries 0 and
                    // the second carries 1.
                    response.put("seq", seq++);
                    ELog.d(TAG, "reply: " + response.toString());
                    // The requester's endpoint is passed on, so the reply is aimed at the sender
                    // of the request.
                    channel.broadcastTo(response.toString(), endpoint);
                } else {
                    ELog.d(TAG, "not found method : " + method);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBinary(byte[] frame, SocketAddress endpoint) {

        }

        @Override
        public void onError(Exception ex) {

        }
    };

    /**
     * 关闭通道
     */
    public void close() {
        if (channel != null) {
            ELog.d(TAG, "[DiscoveryService] begin to close socket");
            channel.close();
            // Setting channel to null makes a second close call do nothing.
            channel = null;
        }
    }

    /**
     * SetDeviceName
     * @param name  名称
     */
    public void setDeviceName(String name) {
        this.deviceName = name;
    }
}
