/*
 * Decodes datagrams that the selector loop reports as readable, and sends framed datagrams through
 * the channel of the stored selection key. Each datagram is one frame: a type byte, a three-byte
 * big-endian length and the payload. Text frames go to the PacketListener with the sender's
 * address, and other types are only logged. setSelectionKey must be called before sending, and
 * onConnect is unsupported because datagram channels are registered for reads only.
 */
package com.brivaro.icvss.nio.base;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public class SimpleUDPParser implements SelectionHandler{
	private static final String TAG = "SimpleUDPParser";
	
	/**
	 * Receive buffer size; receive discards any part of a datagram beyond 512 bytes, so such
	 * frames fail the length check.
	 */
	private short maxPacketSize = 512;
	
	public static final int MSGTYPE_TEXT = 0x01;
    public static final int MSGTYPE_BINARY = 0x02;
    public static final int MSGTYPE_CLOSE = 0x08;
    public static final int MSGTYPE_PING = 0x09;
    public static final int MSGTYPE_PONG = 0x0A;
    
    PacketListener listener; 
    
    public SimpleUDPParser(PacketListener listener) {
    	this.listener = listener;
    }
    
    protected SelectionKey selectionKey;
    public void setSelectionKey(SelectionKey key) {
        this.selectionKey = key;
    }

	@Override
	public void onRead(SelectionKey key) {
		DatagramChannel channel = (DatagramChannel) key.channel();
		
		try {
			// A fresh buffer per event, so nothing carries over between datagrams.
			ByteBuffer buffer = ByteBuffer.allocate( maxPacketSize );
			
			// On a non-blocking channel, receive returns null and reads nothing if no datagram is
			// waiting; the position check below then rejects it.
			SocketAddress sender = channel.receive(buffer);
			
			byte[] bytearray = buffer.array();
			if(buffer.position() < 4) {
				ELog.e( TAG, "error: invalid packet: too small");
				buffer.clear();
				return;
			}
			 
			 byte msgType = bytearray[0];
             //get message size
             int msgSize = ( ( bytearray[1] << 16 ) & 0x00FF0000 ) | ( ( bytearray[2] << 8 ) & 0xFF00 ) | ( bytearray[3] & 0xFF );

             // Example: header 01 00 00 05 requires exactly 9 bytes received.
             if ( msgSize+4 != buffer.position() )
             {
            	buffer.clear();
             	ELog.e( TAG, "error: invalid packet: mesagesize: " + msgSize + ", buf size: " + bytearray.length );
                 return;
             }
             
             switch( msgType )
             {
                 case MSGTYPE_TEXT:
                	 ELog.i(TAG, "onMessage");
                     listener.onMessage( new String( bytearray, 4, msgSize, "utf-8" ), sender );
                     break;
                 case MSGTYPE_BINARY:
                 	ELog.d(TAG, "binary");
                     break;
                 default:
                 	ELog.w(TAG, "unkonwn type");
                     break;
             }
             buffer.clear();
		} catch (IOException e) {
			e.printStackTrace();
			// I/O errors are passed to the listener after printing, and the key stays registered.
			listener.onError(e);
		}
		

	}
	
private void sendPacket(int type, byte[] data, SocketAddress addr) throws IOException {
    	
    	DatagramChannel channel = (DatagramChannel) selectionKey.channel();
        
    	int msglen = data.length;
        ByteBuffer bytebuffer = ByteBuffer.allocate(4+data.length);
        
        bytebuffer.put((byte)type);
        bytebuffer.put( ( byte ) ( msglen >> 16 ) );
        bytebuffer.put( ( byte ) ( msglen >> 8 ) );
        bytebuffer.put( ( byte ) msglen );
        
        bytebuffer.put(data);
        // Flip sets the limit to 4 plus the payload length, so send transmits exactly the frame.
        bytebuffer.flip();
       
        channel.send(bytebuffer, addr);
    }
	
	public final void sendText( String s, SocketAddress addr) throws IOException {
    	sendPacket(MSGTYPE_TEXT, s.getBytes("utf-8"), addr);
    }
	
	public final void sendBinary( byte[] data, SocketAddress addr) throws IOException {
    	sendPacket(MSGTYPE_BINARY, data, addr);
    }

	@Override
	public void onConnect(SelectionKey key, boolean connected) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}
	
	
}
