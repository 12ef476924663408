/*
 * Frames messages over a non-blocking SocketChannel and decodes incoming frames as the selector
 * loop calls onRead. Every frame is a one-byte type, a three-byte big-endian length and the
 * payload. onRead is a two-state machine that fills the 4-byte header buffer, then the content
 * buffer, across as many read events as needed, keeping partial progress in fields between calls.
 * The selection key must be set, by onConnect or setSelectionKey, before any send or close.
 * Complete frames, pings and pongs set ready, and failures close the owning socket and report
 * NETWORK_ERROR to the listener.
 */
package com.brivaro.icvss.nio.base;

import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.ResultCode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public class SimpleTCPParser implements SelectionHandler {

    private static final String TAG = "SimpleTCPParser";
    /**
     * Largest accepted content length; it also sizes contentBuffer, so a header announcing more
     * than 512 bytes closes the connection.
     */
    private short maxMessageSize = 512;
    /**
     * Set to true whenever a text, binary, ping or pong frame arrives; within this class only
     * setReady clears it.
     */
    private boolean ready = true;
    public static final int MSGTYPE_TEXT = 0x01;
    public static final int MSGTYPE_BINARY = 0x02;
    public static final int MSGTYPE_CLOSE = 0x08;
    public static final int MSGTYPE_PING = 0x09;
    public static final int MSGTYPE_PONG = 0x0A;
    private enum ReadState {
    	READ_HEADER,
    	READ_CONTENT
    }

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
    
    private WebSocketListener listener;
    private SimpleWebSocket webSocket;

    public SimpleTCPParser( SimpleWebSocket webSocket, WebSocketListener listener ) {
    	this.webSocket = webSocket;
    	this.listener = listener;
    }
    
    protected SelectionKey selectionKey;
    public void setSelectionKey(SelectionKey key) {
    	this.selectionKey = key;
    }
    
	@Override
	public void onConnect(SelectionKey key, boolean connected) {
		this.selectionKey = key;
		if(connected) {
			listener.onOpen(webSocket);
		}
		else {
			listener.onClose(0, null);
			
		}
	}
	
	public final SocketChannel getChannel() {
		return (SocketChannel) selectionKey.channel();
	}
	
	/**
	 * Header and payload go out in two writeBuffer calls under one lock, so no other frame comes
	 * between them. Lengths above 0xFFFFFF lose their upper bits in the header.
	 */
	private synchronized void writeFrame(int msgType, byte[] data) throws IOException{
		int msglen = data.length;
		ByteBuffer bytebuffer = ByteBuffer.allocate(4+data.length);
        
		bytebuffer.put((byte)msgType);
		bytebuffer.put( ( byte ) ( msglen >> 16 ) );
		bytebuffer.put( ( byte ) ( msglen >> 8 ) );
		bytebuffer.put( ( byte ) msglen );
		bytebuffer.flip();
		
		if( writeBuffer(bytebuffer) == -1) {
			throw new IOException();
		}
		
		if( writeBuffer(ByteBuffer.wrap(data)) == -1) {
			throw new IOException();
		}
	}
	 
    /**
     * Uses the platform default charset, unlike the UDP and multicast senders, which use UTF-8.
     */
    public final void sendMessage( String s ) throws IOException {
    	ELog.i(TAG , "sendMessage: " , s);
    	
    	writeFrame(MSGTYPE_TEXT, s.getBytes());
    }
    
    public final void sendBinary( byte[] data ) throws IOException {

    	writeFrame(MSGTYPE_BINARY, data);
    }
    
    /**
     * A ping is a bare header with type 0x09 and length zero; it skips writeFrame's lock, but
     * writeBuffer is itself synchronized.
     */
    public final void sendPing() throws IOException {
    	byte[] ping = new byte[4];
    	ping[0] = MSGTYPE_PING;
    	ping[1] = 0;
    	ping[2] = 0;
    	ping[3] = 0;
    		
    		if(writeBuffer(ByteBuffer.wrap(ping))==-1) {
    			throw new IOException();
    		}
    }
    
    /**
     * Closing the channel cancels its keys; an IOException from close skips the explicit cancel
     * and is only printed.
     */
    public final void close() {
    	SocketChannel channel = (SocketChannel) selectionKey.channel();
    	try {
			channel.close();
			selectionKey.cancel();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
    	
    }
	
	/**
	 * Returns the number of bytes written, or -1. It first writes as much as the socket takes at
	 * once. If bytes remain, it blocks the caller on a private Selector, polling every 100 ms for
	 * OP_WRITE until the rest is sent.
	 */
	private synchronized int writeBuffer( ByteBuffer buffer ) {
		
        SocketChannel channel = (SocketChannel) selectionKey.channel();
        int totalwritten = 0;
        try {
			do
			{
			    int written = channel.write( buffer );
			    // A zero write means the socket's send buffer is full; the remainder is handled by
			    // the wait below.
			    if ( written == 0 ) //no bytes written
			    	break;
			    totalwritten += written;                
		        if ( written == -1 )
		        {
		            return -1;
		        }
			}while (buffer.hasRemaining() );
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
        
        if ( buffer.hasRemaining() ) {
        	Selector selector = null;
        	try {
        		boolean done = false; 
        		selector = Selector.open();
                SelectionKey inr = channel.register( selector , SelectionKey.OP_WRITE );
                // wait until the channel is writable and send the rest
                while( !done ) {
                    selector.select( 100 );
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    while ( it.hasNext() ) {
                        SelectionKey key = it.next();
                        it.remove();
                        if ( key.isWritable() )
                        {
                            int writtenbyte = channel.write( buffer );
                            if ( writtenbyte == -1 )
                            {
                                done = true;
                                totalwritten = -1;
                                break;
                            }
                            totalwritten += writtenbyte;
                            if ( !buffer.hasRemaining() ) {
                            	// On completion the count becomes the buffer's final position,
                            	// which is the full size of the buffer passed in.
                            	totalwritten = buffer.position();
                                done = true;
                            }
                        }
                    }
                }
                inr.cancel();
                selector.close();
			} catch (Exception e) {
				e.printStackTrace();
				totalwritten = -1;
				if (selector != null) {
					try {
						selector.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
        }
		
		return totalwritten;
	}
	
	/**
	 * Header bytes carried over between onRead calls; its position counts how many of the 4 have
	 * arrived.
	 */
	private ByteBuffer headerBuffer = ByteBuffer.allocate(4);
	private int contentLength = 0;
	private int messageType = 0;
	/**
	 * Reused for every frame; its limit is set to contentLength so a read never takes bytes of the
	 * next frame.
	 */
	private ByteBuffer contentBuffer = ByteBuffer.allocate(maxMessageSize);
	private ReadState readState = ReadState.READ_HEADER;
    
	@Override
	public void onRead(SelectionKey key) {
		SocketChannel channel = (SocketChannel) key.channel();
		
		
		switch (readState) {
			case READ_HEADER:
				// Header bytes may arrive over several read events; parsing waits until all 4 are
				// in.
				if(headerBuffer.position() < 4) {
					int readlen = -1;
					try {
						readlen = channel.read(headerBuffer);
					} catch (IOException e) {
						e.printStackTrace();
					}
		        	// -1 marks end of stream, and it also covers an IOException, since readlen
		        	// then keeps its initial value.
		        	if ( readlen == -1 ) {
		        		ELog.e(TAG, "read header failed");
			            webSocket.close();
			            listener.onClose(ResultCode.NETWORK_ERROR, null);
			            return;
			        }
		        	
		        	if(headerBuffer.position() == 4) {
		        		byte[] header = headerBuffer.array();
		        		
		                messageType = header[0];

		                //get message size
		                contentLength = ( ( header[1] << 16 ) & 0x00FF0000 ) | ( ( header[2] << 8 ) & 0xFF00 ) | ( header[3] & 0xFF );
		               
		                if(contentLength > maxMessageSize) {
			            	webSocket.close();
				            listener.onClose(ResultCode.NETWORK_ERROR, null);
				            return;
		                }
		                headerBuffer.clear();
		                contentBuffer.limit(contentLength);
		                
		                // Zero-length frames are complete with the header, so control types are
		                // handled here and the state stays READ_HEADER.
		                if(contentLength == 0) {
		                	switch (messageType) {
	                        case MSGTYPE_CLOSE:
	                        	webSocket.close();
	        		            listener.onClose(ResultCode.NETWORK_ERROR, null);
	                            break;
	                        case MSGTYPE_PING:
	                        {
	                            ELog.v(TAG, "handleData, ping__" );
	                            ready = true;
	                            byte[] pong = new byte[4];
	                        	pong[0] = MSGTYPE_PONG;
	                        	pong[1] = 0;
	                        	pong[2] = 0;
	                        	pong[3] = 0;
                            	try {
        							// The pong is a single non-blocking write outside writeBuffer,
        							// so it waits neither for the lock nor for writability.
        							channel.write(ByteBuffer.wrap(pong));
        						} catch (Exception e) {
        							e.printStackTrace();
        						}
	                        }
	                        	break;
	                        case MSGTYPE_PONG:
	                        	ELog.v(TAG, "handleData, pong___" );
	                        	ready = true;
	                            break;
	                        // A zero-length text or binary frame lands here and is only logged.
	                        default:
	                        	ELog.e(TAG, "error, invalied msg\n");
	                            break;
	                        }
		                	
		                }
		                else {
		                	readState = ReadState.READ_CONTENT;
		                }
		            }
		        }
	        	break;
			case READ_CONTENT:
    			try {
    				// Partial reads resume here on the next event, continuing from the buffer's
    				// position.
    				if(channel.read(contentBuffer) == -1) {
    					ELog.e(TAG, "read content failed");
    					webSocket.close();
    					listener.onClose(ResultCode.NETWORK_ERROR, null);
    					return;
    				}
    			
    				if(contentBuffer.position() == contentLength) {
    					switch( messageType ) {
	                    	case MSGTYPE_TEXT:
	                    		ready = true;
	                    		listener.onMessage( new String(contentBuffer.array(), 0, contentLength) );
	                    		break;
	                    	case MSGTYPE_BINARY:
	                    		ready = true;
	                    		// Listeners receive a copy of this frame's contentLength bytes, not
	                    		// the reused buffer.
	                    		listener.onBinary( Arrays.copyOf(contentBuffer.array(), contentLength));
	                    		break;
	                    	default:
	                    		// A non-empty frame of any other type, including close, ping or
	                    		// pong, ends the connection.
	                    		webSocket.close();
	                    		listener.onClose(ResultCode.NETWORK_ERROR, null);
	                    		break;
    					}
    				
    					contentBuffer.clear();
    					readState = ReadState.READ_HEADER;
    				}
    			} catch (Exception e1) {
    				e1.printStackTrace();
    				webSocket.close();
    				listener.onClose(ResultCode.NETWORK_ERROR, null);
    				return;
    			}
    			
				break;

			default:
				break;
		}
    }
    
}
