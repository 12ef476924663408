/*
 * Feeds hand-built frames straight to the LAN classes: a TCP SimpleSocket connected to a plain
 * ServerSocket, and a SimpleMulticastParser reading a loopback MulticastSocket. Both read the wire
 * form frame() builds, so the assertions check that each class cuts a stream or a datagram into
 * type and payload and passes text and binary to the matching callback.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivaro.icvss.nio.base.PacketListener;
import com.brivaro.icvss.nio.base.SelectorService;
import com.brivaro.icvss.nio.base.SimpleMulticastParser;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.nio.base.WebSocketListener;
import com.brivaro.icvss.nio.socket.SimpleSocket;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LAN sockets (nio), which this version does not start: framing over TCP and datagrams. */
@RunWith(RobolectricTestRunner.class)
public class NioTest {

    /**
     * The frame is one type byte, then the payload length in three bytes, high byte first.
     * write(int) keeps only the low eight bits of each shift, so lengths must fit in 24 bits. For
     * "hello" the length bytes are 0, 0, 5.
     */
    private static byte[] frame(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(payload.length >> 16);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    @Test
    public void tcpFramesArriveAtOnceAndWhole() throws Exception {
        SelectorService selector = SelectorService.getInstance();
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        SimpleSocket client = new SimpleSocket();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Text, binary data and close codes share one queue, so a close or a frame of the
            // wrong kind shows up in the order checked below and fails the comparison.
            client.connect("127.0.0.1", server.getLocalPort(), new WebSocketListener() {
                public void onOpen(SimpleWebSocket socket) {}
                public void onMessage(String s) { got.add(s); }
                public void onBinary(byte[] data) { got.add(data); }
                public void onClose(int code, String reason) { got.add(code); }
            });
            try (Socket peer = server.accept()) {
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (int i = 0; i < 10; i++) {
                    frames.write(frame(SimpleWebSocket.MSGTYPE_TEXT, ("m" + i).getBytes(StandardCharsets.UTF_8)));
                }
                frames.write(frame(SimpleWebSocket.MSGTYPE_BINARY, new byte[] {7, 8, 9}));
                // All eleven frames go out in one write, so several can reach the client in a
                // single read and must be split apart by their lengths.
                peer.getOutputStream().write(frames.toByteArray());

                // each frame takes two passes of the select loop; all eleven within 3 s
                long end = System.currentTimeMillis() + 3000;
                for (int i = 0; i < 10; i++) {
                    // Each poll waits only for what is left of the shared 3 s deadline. Once the
                    // deadline has passed, poll returns null at once if nothing is queued, and the
                    // comparison fails.
                    assertEquals("m" + i, got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
                }
                assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
            }
        } finally {
            client.close();
            selector.stop();
        }
    }

    @Test
    public void aMalformedDatagramIsSkipped() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SimpleMulticastParser parser = new SimpleMulticastParser(socket, new PacketListener() {
            public void onMessage(String s, SocketAddress addr) { got.add(s); }
            public void onBinary(byte[] data, SocketAddress addr) {}
            public void onError(Exception e) {}
        });
        try (DatagramSocket sender = new DatagramSocket()) {
            SocketAddress to = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
            // shortOne is two bytes, shorter than the four-byte header. wrongLength's header says
            // 9 while only one byte follows. By contrast, good is 4 + 5 = 9 bytes.
            byte[] shortOne = {1, 0};
            byte[] wrongLength = {1, 0, 0, 9, 'x'};
            byte[] good = frame(SimpleWebSocket.MSGTYPE_TEXT, "hello".getBytes(StandardCharsets.UTF_8));
            sender.send(new DatagramPacket(shortOne, shortOne.length, to));
            sender.send(new DatagramPacket(wrongLength, wrongLength.length, to));
            sender.send(new DatagramPacket(good, good.length, to));
            // Getting hello first shows the two malformed datagrams produced no message and did
            // not stop the parser from reading the next one.
            assertEquals("hello", got.poll(10, TimeUnit.SECONDS));
        } finally {
            socket.close();
            parser.stop();
        }
    }
}
