/*
 * Tests AirKiss, whose data travels in the lengths of UDP datagrams sent to port 2888. Robolectric
 * lets a test set the DhcpInfo that WifiManager reports. One helper builds that WifiManager, and
 * another collects datagram lengths from a socket bound on loopback. The encoding test binds 2888
 * itself, calls init before startAirKiss, and reads one whole cycle. It then calls stopAirKiss and
 * drains the port until it goes quiet, so later tests that bind 2888 start with an empty stream.
 */
package com.pelrovia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AirKissTest {

    /** More packets than one cycle sends to a port: a drain that reaches it never went quiet. */
    static final int DRAIN = 2000;

    /** An IPv4 address as DhcpInfo holds it: first octet in the low byte. */
    static int littleEndian(int a, int b, int c, int d) {
        // Example: littleEndian(192, 168, 1, 20) puts 192 in bits 0-7 and 20 in bits 24-31. With d
        // of 128 or more the int turns negative; for instance, all four octets 255 give -1.
        return a | b << 8 | c << 16 | d << 24;
    }

    static WifiManager wifiManager(int ipAddress, int netmask) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.netmask = netmask;
        // The shadow makes getDhcpInfo return this object, so AirKiss and Sniffer read these
        // values.
        shadowOf(wifi).setDhcpInfo(dhcp);
        return wifi;
    }

    /** Receives datagram lengths until the socket stays quiet for quietMs, at most max of them. */
    static int[] receiveLengths(DatagramSocket socket, int max, int quietMs) throws Exception {
        // The timeout applies to each receive, so a full read can take far longer than quietMs.
        socket.setSoTimeout(quietMs);
        int[] lengths = new int[max];
        int n = 0;
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            for (; n < max; n++) {
                // receive shrinks the packet's length to the last datagram; without this reset, a
                // later, longer datagram would be cut short.
                packet.setLength(1024);
                socket.receive(packet);
                lengths[n] = packet.getLength();
            }
        } catch (SocketTimeoutException quiet) {
        }
        // A timeout ends the loop early and leaves n at the count received, so the result is
        // trimmed to that count.
        return Arrays.copyOf(lengths, n);
    }

    @Test
    public void broadcastAddressComesFromDhcpInfo() throws Exception {
        WifiManager wifi = wifiManager(littleEndian(192, 168, 1, 20), littleEndian(255, 255, 255, 0));
        assertEquals(InetAddress.getByName("192.168.1.255"), AirKiss.getBroadcastAddress(wifi));
        shadowOf(wifi).setDhcpInfo(null);
        assertNull(AirKiss.getBroadcastAddress(wifi));
    }

    @Test
    public void packetLengthsCarryFieldsAndData() throws Exception {
        String ssid = "net";
        String password = "ab\u00e9"; // four bytes in UTF-8
        int authType = 0x85;
        byte randomByte = (byte) 0xA7;
        try (DatagramSocket device = new DatagramSocket(2888)) {
            AirKiss airKiss = AirKiss.getInstance();
            airKiss.init(InetAddress.getByName("127.0.0.1"));
            airKiss.startAirKiss(ssid, password, authType, randomByte);
            int preamble = 4 * 100;
            int fields = 4 * 20;
            // The round has four field packets, then two blocks, each of one CRC packet, one
            // sequence packet and four data packets.
            int round = 4 + 2 + 4 + 2 + 4;
            int[] lengths = receiveLengths(device, preamble + fields + round, 3000);
            airKiss.stopAirKiss();
            // Reading until the port stays quiet shows that sending stopped before the socket
            // closes.
            receiveLengths(device, DRAIN, 1000);

            assertEquals(preamble + fields + round, lengths.length);
            for (int i = 0; i < preamble; i++) {
                // Preamble lengths cycle 1, 2, 3, 4.
                assertEquals(i % 4 + 1, lengths[i]);
            }
            // The CRC covers the SSID and password bytes and is keyed with 'w'; its high and low
            // nibbles go out tagged 0x20 and 0x30.
            int crc = (CRC8.calcCrc8((ssid + password).getBytes()) ^ 'w') & 0xFF;
            for (int i = preamble; i < preamble + fields; i += 4) {
                assertArrayEquals(new int[] { 8, 0x18, 0x20 | crc >> 4, 0x30 | crc & 0xF },
                        Arrays.copyOfRange(lengths, i, i + 4));
            }
            byte[] first = { 0, 'a', 'b', (byte) 0xC3, (byte) 0xA9 };
            byte[] second = { 1, (byte) authType, 'n', 'e', 't' };
            // The fields split 4, the password length, into 0x40 | 0 and 0x50 | 4, and split
            // randomByte 0xA7 into 0x6A and 0x77. Each block has a 7-bit CRC over its index and
            // bytes, the sequence 0x80 + index, then 256 + each byte. The data is the password,
            // then authType, then the SSID.
            int[] expected = { 0x40, 0x54, 0x6A, 0x77,
                    0x80 | CRC8.calcCrc8(first) & 0x7F, 0x80, 256 + 'a', 256 + 'b', 256 + 0xC3, 256 + 0xA9,
                    0x80 | CRC8.calcCrc8(second) & 0x7F, 0x81, 256 + authType, 256 + 'n', 256 + 'e', 256 + 't' };
            assertArrayEquals(expected,
                    Arrays.copyOfRange(lengths, preamble + fields, lengths.length));
        }
    }
}
