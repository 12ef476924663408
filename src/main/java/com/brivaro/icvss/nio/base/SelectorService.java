/*
 * Runs one shared Selector on its own thread and dispatches readiness events to the object
 * attached to each key. getInstance creates the service lazily, opens the selector and blocks
 * until the loop thread has started. The static register methods go through that instance, so
 * getInstance must be called first. Registration runs on the caller's thread. While it does, the
 * registering flag and a latch make the loop wait instead of re-entering select. Accepted
 * connections get their handler from a ConnectionAcceptor, and connect and read events go to the
 * SelectionHandler attachment.
 */
package com.brivaro.icvss.nio.base;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public class SelectorService {
	
	protected static final String TAG = "SelectorService";
	private static SelectorService instance = null;
	private boolean stopped = false;
	private Selector selector = null;
	/**
	 * True while registerKey holds the lock; the loop thread reads it to decide whether to wait on
	 * registerLatch before or after select.
	 */
	private boolean registering = false;
	/**
	 * Counted down as the loop thread begins, so startSelector returns only once the loop is
	 * running.
	 */
	private CountDownLatch startLatch = new CountDownLatch(1);
	private CountDownLatch registerLatch = null;

	/**
	 * The first call opens the selector and starts its thread; later calls return the same
	 * instance until stop clears it.
	 */
	public static synchronized SelectorService getInstance()
	{
		if (instance == null) {
			
			ELog.i(TAG, "startService...start");
			instance = new SelectorService();
			instance.startSelector();
		}
		
		
		return instance;
	}
	
    public static SelectionKey register( SocketChannel channel, SelectionHandler handler ) throws IOException
    {
        
        return instance.registerChannel( channel, handler );
    }
    public static SelectionKey register( ServerSocketChannel channel, ConnectionAcceptor acceptor ) throws IOException
    {
        return instance.registerChannel( channel, acceptor );
    }
    public static SelectionKey register( DatagramChannel channel, SelectionHandler handler ) throws IOException
    {
        return instance.registerChannel( channel, handler );
    }

    /**
     * Sets the stop flag, wakes and closes the selector, then forgets the instance so the next
     * getInstance starts a fresh one.
     */
    public void stop()
    {
    	ELog.d(TAG, "stopService................");
    	
    	stopped = true;
    	
    	// Read once: the woken loop thread may close the selector and clear the field itself.
    	Selector current = selector;
    	if (current != null) {
    		
    		ELog.d(TAG, "close selector...");
			current.wakeup();
			
			try {
				current.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			selector = null;
		}
    	
    	instance = null;
    }
    
    public  SelectionKey registerChannel( DatagramChannel channel, SelectionHandler handler) throws IOException
    {
        channel.configureBlocking( false );
        SelectionKey key = registerKey( channel, SelectionKey.OP_READ, handler  );
        if ( key == null )
            throw new IOException();

        return key;
    }

    public SelectionKey registerChannel( ServerSocketChannel channel, ConnectionAcceptor acceptor) throws IOException
    {
        channel.configureBlocking( false );
        SelectionKey key = registerKey( channel, SelectionKey.OP_ACCEPT, acceptor  );
        if ( key == null )
            throw new IOException();

        return key;
    }

    /**
     * Client channels are registered for connect and read; the loop narrows the key to read once
     * finishConnect succeeds.
     */
    public SelectionKey registerChannel( SocketChannel channel, SelectionHandler handler) throws IOException
    {
        channel.configureBlocking( false );
        SelectionKey key = registerKey( channel, SelectionKey.OP_CONNECT | SelectionKey.OP_READ, handler  );
        if ( key == null )
            throw new IOException();

        return key;
    }
    
	/**
	 * Synchronized so registrations happen one at a time. The wakeup pulls the loop out of select,
	 * because register blocks while a select is in progress on the same selector. Returns null
	 * when the channel is already closed.
	 */
	private synchronized SelectionKey registerKey(SelectableChannel channel, int ops, Object attachment) {
		registerLatch = new CountDownLatch(1);
		registering = true;
		selector.wakeup();
		SelectionKey key = null;
		try {
			key = channel.register(selector, ops, attachment);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
		registering = false;
		registerLatch.countDown();
		return key;
	}
	
	public class SelectLoop implements Runnable{

		@Override
		public void run() {
			startLatch.countDown();
			int i = 0;
			while (!stopped) {
				try {
					// Waiting here keeps the loop from re-entering select while a registration is
					// in flight.
					if(registering)
						registerLatch.await();
					if (selector.select() > 0) {
						// A registration may have begun while select was blocked; wait for it
						// before touching the selected keys.
						if (registering)
							registerLatch.await();
						
						Iterator<SelectionKey> iteKey = selector.selectedKeys().iterator();
						while (iteKey.hasNext()) {
							
							SelectionKey key = iteKey.next();
							
							try {
								
								// Removing the key first means it is reported again only on new
								// readiness, even if a handler throws.
								iteKey.remove();
								
								if (key.isAcceptable()) {
									ConnectionAcceptor acceptor = (ConnectionAcceptor) key.attachment();
									SocketChannel channel = ((ServerSocketChannel)key.channel()).accept();
									channel.configureBlocking(false);
									channel.socket().setTcpNoDelay(true);
									
									// The channel is registered with no attachment. The handler
									// returned by acceptConnection is attached afterwards; if it
									// returns null, the key is cancelled and the channel closed.
									SelectionKey channelKey = channel.register(selector, SelectionKey.OP_READ);
									SelectionHandler handler = acceptor.acceptConnection(channelKey);
									
									if (handler == null) {
										channelKey.cancel();
										channel.close();
									} else {
										handler.onConnect(channelKey, true);
										channelKey.attach(handler);
									}
								
								}
								
								// The handler learns the outcome whether finishConnect succeeded,
								// returned false or threw; in the last two cases result stays
								// false.
								if ( key.isConnectable() ) {
									boolean result = false; 
									try {
										result = ((SocketChannel)key.channel()).finishConnect();
										// A connected channel stays connectable to select, which
										// would then return at once on every pass.
										if (result) {
											key.interestOps(SelectionKey.OP_READ);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									((SelectionHandler)key.attachment()).onConnect(key, result);
								
								}
	
								if (key.isReadable()) {
	
									((SelectionHandler)key.attachment()).onRead(key);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					}
				} catch (Exception e) {
					// Errors from select or a latch wait are printed, and the loop goes round
					// again and checks stopped.
					e.printStackTrace();
				}
			}//end while

			ELog.d(TAG, "to close selector");
			try {
				
				if (selector != null) {
					
					ELog.d(TAG, "selector close");
					selector.close();
					selector = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Called only from getInstance; it blocks on startLatch until the loop thread has begun. An
	 * open failure is printed and leaves selector null.
	 */
	private void startSelector() {
		
		if (selector == null) {
			try {
				selector = Selector.open();
				new Thread(new SelectLoop()).start();
				startLatch.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ELog.d(TAG, "selector is not null");
		}
	}

}
