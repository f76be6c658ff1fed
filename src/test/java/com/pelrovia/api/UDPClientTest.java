/*
 * Tests the UDPClient singleton over loopback. send delivers the whole UTF-8 payload. sendAndRecv
 * sends, then waits up to its timeout and reports either onMessage with the reply or onTimeout. A
 * multicast host is refused, with no datagram and no callback. Callbacks come from another thread,
 * so the listener puts them on a BlockingQueue that the test polls with a deadline.
 */
package com.pelrovia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UDPClientTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final UDPClient.UDPListener listener = new UDPClient.UDPListener() {
        public void onMessage(String msg) {
            events.add("message " + msg);
        }

        public void onTimeout() {
            events.add("timeout");
        }

        public void onIOException() {
            events.add("io");
        }
    };

    private static String receive(DatagramSocket device, DatagramPacket request) throws Exception {
        // Resets the length so a reused packet is not cut to the size of the previous datagram.
        request.setLength(64);
        device.receive(request);
        return new String(request.getData(), 0, request.getLength());
    }

    @Test
    public void wholePayloadIsSentAndReplyReachesOnMessageAndSilenceOnTimeout() throws Exception {
        // Five bytes but four chars, so a payload sized by char count would arrive short.
        String ping = "p\u00efng"; // five bytes in UTF-8
        // Port 0 takes any free port, bound to loopback.
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            UDPClient.getInstance().send(ping, "127.0.0.1", device.getLocalPort());
            assertEquals(ping, receive(device, request));

            UDPClient.getInstance().sendAndRecv(ping, "127.0.0.1", device.getLocalPort(), listener, 1000);
            assertEquals(ping, receive(device, request));
            // Replies to the address the request came from, which is the socket on which
            // sendAndRecv waits.
            device.send(new DatagramPacket("pong".getBytes(), 4, request.getSocketAddress()));
            assertEquals("message pong", events.poll(5, TimeUnit.SECONDS));

            UDPClient.getInstance().sendAndRecv(ping, "127.0.0.1", device.getLocalPort(), listener, 1000);
            assertEquals("timeout", events.poll(2, TimeUnit.SECONDS)); // the request socket waits 1000 ms
        }
    }

    @Test
    public void multicastHostIsRefusedWithoutSending() throws Exception {
        InetAddress group = InetAddress.getByName("224.1.2.3");
        try (MulticastSocket device = new MulticastSocket(7000)) {
            device.joinGroup(new InetSocketAddress(group, 7000), NetworkInterface.getByName("lo"));
            UDPClient.getInstance().sendAndRecv("ping", "224.1.2.3", 7000, listener, 1000);
            // One quiet second on the group and an empty queue show nothing was sent and no
            // listener method ran.
            assertEquals(0, AirKissTest.receiveLengths(device, 1, 1000).length);
            assertTrue(events.isEmpty());
        }
    }
}
