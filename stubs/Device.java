// Stand-in for the screenless WiFi module that the library provisions. Run it inside the WiFi
// network stand-in: stubs/wlan/bin/java stubs/Device.java
// It reads the packet lengths that AirKiss sends to port 2888: the fields tagged 0x4 and 0x5
// give the password length; then each CRC packet and sequence packet (128 to 255) is followed by
// data packets (256 + byte) that fill the data at sequence * 4. Once it has one whole round, it
// prints the password, the session code and the SSID, answers the code to the sender's port
// 6001, and exits.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class Device {

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(2888)) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            byte[] data = new byte[128];
            int passwordHigh = -1;
            int passwordLength = -1;
            int size = 0;
            int position = -1;
            boolean crcNext = true;
            while (true) {
                packet.setLength(1024);
                socket.receive(packet);
                int length = packet.getLength();
                if (length < 128) {
                    int tag = length >> 4;
                    if (tag == 4) {
                        if (passwordLength >= 0 && size > passwordLength) {
                            String password = new String(data, 0, passwordLength);
                            int code = data[passwordLength] & 0xFF;
                            String ssid = new String(data, passwordLength + 1, size - passwordLength - 1);
                            System.out.println("device: ssid=" + ssid + " password=" + password + " code=" + code);
                            byte[] reply = { (byte) code };
                            socket.send(new DatagramPacket(reply, 1,
                                    new InetSocketAddress(packet.getAddress(), 6001)));
                            return;
                        }
                        passwordHigh = length & 0xF;
                        passwordLength = -1;
                    } else if (tag == 5 && passwordHigh >= 0) {
                        passwordLength = passwordHigh << 4 | length & 0xF;
                        size = 0;
                        position = -1;
                        crcNext = true;
                    }
                } else if (length < 256 && passwordLength >= 0) {
                    if (!crcNext) {
                        position = (length & 0x7F) * 4;
                    }
                    crcNext = !crcNext;
                } else if (length >= 256 && position >= 0 && position < data.length) {
                    data[position++] = (byte) (length - 256);
                    size = Math.max(size, position);
                }
            }
        }
    }
}
