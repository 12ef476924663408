/*
 * Sends and receives framed packets over a MulticastSocket on a dedicated thread started by the
 * constructor. Each packet carries a one-byte type and a three-byte big-endian payload length,
 * followed by the payload. Received text payloads are decoded as UTF-8 and handed to the
 * PacketListener with the sender's address, while binary and other types are only logged. stop
 * sets the flag, interrupts the thread and joins it.
 */
package com.brivaro.icvss.nio.base;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public class SimpleMulticastParser {
	
	private static final String TAG = "SimpleMulticastParser";
	
	private short bufferSize = 512;
	
	public static final int MSGTYPE_TEXT = 0x01;
    public static final int MSGTYPE_BINARY = 0x02;
    public static final int MSGTYPE_CLOSE = 0x08;
    public static final int MSGTYPE_PING = 0x09;
    public static final int MSGTYPE_PONG = 0x0A;
    
    private boolean stopped = false;
    private MulticastSocket socket;
    private PacketListener listener;
    
    /**
     * Holds one packet at a time and is reused for every receive; a datagram larger than 1024
     * bytes is truncated by receive.
     */
    private byte[] receiveBuffer = new byte[1024]; 
    
    public SimpleMulticastParser( MulticastSocket socket, PacketListener listener ) {
    	
    	this.listener = listener;
    	this.socket = socket;
    	
    	startThread();
    }
    
    private Thread thread;
    
    /**
     * Guards against a second thread; the constructor is the only caller in this class.
     */
    private void startThread() {
    	if(thread != null) {
    		ELog.w(TAG, "warning, multicast thread is running");
    		return;
    	}
    	
    	thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				ELog.d(TAG, "[SimpleMulticastParser] handleData");
		        while (!stopped) {
		            try {
		                // A new packet on each pass restores the full buffer length, since receive
		                // shrinks the length to the last packet's size.
		                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		                
		                socket.receive( receivePacket );
		                // A packet shorter than the header, or one whose length field disagrees
		                // with its size, is skipped and the loop goes on receiving.
		                if ( receivePacket.getLength() < 4 ) {
		                    ELog.e( TAG, "error: invalid packet: too small");
		                    continue;
		                }
		                
		                byte msgType = receiveBuffer[0];

		                //get message size
		                int msgSize = ( ( receiveBuffer[1] << 16 ) & 0x00FF0000 ) | ( ( receiveBuffer[2] << 8 ) & 0xFF00 ) | ( receiveBuffer[3] & 0xFF );

		                if ( msgSize+4 != receivePacket.getLength() )
		                {
		                	ELog.e( TAG, "error: invalid packet: mesagesize: " + msgSize + ", buf size: " + receivePacket.getLength() );
		                    continue;
		                }
		                
		                switch( msgType )
		                {
		                    case MSGTYPE_TEXT:
		                        listener.onMessage( new String( receiveBuffer, 4, msgSize, "utf-8" ), receivePacket.getSocketAddress() );
		                        break;
		                    case MSGTYPE_BINARY:
		                    	ELog.d(TAG, "binary");
		                        break;
		                    default:
		                    	ELog.d(TAG, "unkonwn type");
		                        break;
		                }
		            } catch ( IOException ex ) {
		                ex.printStackTrace();
		            }
		        }
		        
				
			}
		});
    	
    	thread.start();
    }
    
    /**
     * The receive loop checks stopped only between packets, so join waits until the pending
     * receive returns or throws.
     */
    public void stop() {
    	if(thread != null) {
    		stopped = true;
    		thread.interrupt();
    		try {
				thread.join();
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
    	}
    	
    }
    
    /**
     * Builds the 4-byte header with the payload behind it; a 5-byte binary payload gets header 02
     * 00 00 05. The packet length is the buffer position, which is 4 plus the payload size.
     */
    private void sendPacket(int type, byte[] data, SocketAddress addr) throws IOException {
    	int msglen = data.length;
        ByteBuffer bytebuffer = ByteBuffer.allocate(4+data.length);
        
        bytebuffer.put((byte)type);
        bytebuffer.put( ( byte ) ( msglen >> 16 ) );
        bytebuffer.put( ( byte ) ( msglen >> 8 ) );
        bytebuffer.put( ( byte ) msglen );
        
        bytebuffer.put(data);
        DatagramPacket pack = new DatagramPacket(bytebuffer.array(), bytebuffer.position(), addr);
       
        socket.send(pack);
    }
    
    /**
     * Text is encoded as UTF-8, matching the receive side.
     */
    public final void sendText( String s, SocketAddress addr) throws IOException {
    	sendPacket(MSGTYPE_TEXT, s.getBytes("utf-8"), addr);
    }
    
    public final void sendBinary( byte[] data, SocketAddress addr) throws IOException {
    	sendPacket(MSGTYPE_BINARY, data, addr);
    }

	public void handleKey(SelectionKey selectionKey) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}


	
}
