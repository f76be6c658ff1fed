package com.pelrovia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnifferTest {

    /**
     * A singleton, so its state carries across tests unless tearDown stops it.
     */
    private final Sniffer sniffer = Sniffer.getInstance();
    private final List<String> online = new ArrayList<>();
    private Context context;
    private DatagramSocket airKissPort;
    private MulticastSocket multicastPort;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AirKissTest.wifiManager(AirKissTest.littleEndian(127, 0, 0, 1), -1);
        sniffer.setListener(online::add);
        airKissPort = new DatagramSocket(2888);
        multicastPort = new MulticastSocket(8000);
        // Multicast sends and joins are both tied to the loopback interface.
        multicastPort.setNetworkInterface(NetworkInterface.getByName("lo"));
    }

    @After
    public void tearDown() throws Exception {
        stopAndDrain(1200);
        airKissPort.close();
        multicastPort.close();
    }

    /** Stops the sniffer and reads both streams until each stays quiet for quietMs. */
    private void stopAndDrain(int quietMs) throws Exception {
        sniffer.stopSniffer();
        AirKissTest.receiveLengths(airKissPort, AirKissTest.DRAIN, quietMs);
        AirKissTest.receiveLengths(multicastPort, AirKissTest.DRAIN, quietMs);
    }

    /** Joins the group SnifferThread sends a header and value to, its checksum keyed with 'w'. */
    private void join(int header, int value) throws Exception {
        // Example: join(0, 5) gives 224.0.5.(0 ^ 5 ^ 0x77), which is 224.0.5.114. Only datagrams
        // to joined groups arrive, so each test chooses which header and value pairs it sees.
        InetAddress group = InetAddress.getByAddress(
                new byte[] { (byte) 224, (byte) header, (byte) value, (byte) (header ^ value ^ 'w') });
        multicastPort.joinGroup(new InetSocketAddress(group, 8000), NetworkInterface.getByName("lo"));
    }

    private void reply(int firstByte) throws Exception {
        try (DatagramSocket device = new DatagramSocket()) {
            device.send(new DatagramPacket(new byte[] { (byte) firstByte }, 1,
                    InetAddress.getByName("127.0.0.1"), 6001));
        }
        // The pause lets the receiving thread take the reply, and idling the main looper then runs
        // the listener callback that the reply leads to.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void provisionsDeviceAndReportsItOnce() throws Exception {
        String ssid = "H\u00f6me"; // five bytes in UTF-8: H C3 B6 m e
        join(0, 5);
        // Header 0 carries the SSID byte length 5; header 0x21 carries 0xC3, the UTF-8 byte at
        // index 1.
        join(0x21, 0xC3);
        sniffer.startSniffer(ssid, "secret", context);
        int token = sniffer.sessionToken;
        int[] lengths = AirKissTest.receiveLengths(multicastPort, 12, 1000);
        // Only the two joined groups deliver, and the expected pattern is five lengths of 40 +
        // token followed by one of 40.
        assertArrayEquals(new int[] { 40 + token, 40 + token, 40 + token, 40 + token, 40 + token, 40 },
                Arrays.copyOf(lengths, 6));

        StringBuilder data = new StringBuilder();
        for (int length : AirKissTest.receiveLengths(airKissPort, 600, 1000)) {
            if (length >= 256) {
                // Mapping each data length back to a char from 0 to 255 yields one char per byte,
                // which is why the SSID is decoded as ISO-8859-1 below.
                data.append((char) (length - 256));
            }
        }
        // The data carries the password, the session token as one byte, then the raw SSID bytes.
        String sent = "secret" + (char) token + new String(ssid.getBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(data.toString(), data.toString().contains(sent));

        reply(token + 1);
        // A reply with the wrong token is ignored; two correct replies must report the address
        // only once.
        assertEquals(List.of(), online);
        reply(token);
        reply(token);
        assertEquals(List.of("/127.0.0.1"), online);
    }

    @Test
    public void stopEndsSendingAfterTheCycleAndFreesReplyPort() throws Exception {
        join(0, 1);
        sniffer.startSniffer("a", "", context);
        assertTrue(AirKissTest.receiveLengths(multicastPort, 1, 1000).length > 0);
        stopAndDrain(800);
        // After the drain, a further 1500 ms without multicast shows the sending has ended.
        assertEquals(0, AirKissTest.receiveLengths(multicastPort, 1, 1500).length);
        assertEquals(0, AirKissTest.receiveLengths(airKissPort, 1, 100).length);
        // This throws a BindException if the sniffer still held reply port 6001.
        new DatagramSocket(6001).close();
    }

    @Test
    public void startSoonAfterStopGoesOnSendingAndReceiving() throws Exception {
        join(0, 1);
        sniffer.startSniffer("a", "", context);
        assertTrue(AirKissTest.receiveLengths(multicastPort, 1, 1000).length > 0);
        Thread.sleep(100); // all three threads are sending or receiving
        sniffer.stopSniffer();
        sniffer.startSniffer("a", "", context);
        // One cycle sends 250 multicast and about 600 AirKiss packets; more arrive only if sending went on.
        assertEquals(1000, AirKissTest.receiveLengths(airKissPort, 1000, 1000).length);
        assertEquals(400, AirKissTest.receiveLengths(multicastPort, 400, 1000).length);
        reply(sniffer.sessionToken);
        assertEquals(List.of("/127.0.0.1"), online);
    }

    @Test
    public void overlongOrNullSsidSendsNothing() throws Exception {
        // 33 bytes is over the length Sniffer accepts, so neither port may receive anything.
        String overlong = "x".repeat(33);
        join(0, overlong.length());
        sniffer.startSniffer(overlong, "secret", context);
        assertEquals(0, AirKissTest.receiveLengths(multicastPort, 1, 1000).length);
        assertEquals(0, AirKissTest.receiveLengths(airKissPort, 1, 100).length);
        sniffer.stopSniffer();
        Thread.sleep(1200);

        sniffer.startSniffer(null, "secret", context);
        assertEquals(0, AirKissTest.receiveLengths(airKissPort, 1, 1000).length);
        // Port 6001 must be free even after starts that sent nothing.
        new DatagramSocket(6001).close();
    }
}
