/*
 * Sends a Wi-Fi network name and password to nearby devices by packing them, one byte per packet,
 * into the destination addresses of UDP packets, and reports each device that answers with the
 * current session token. startSniffer picks a random session token, then runs SnifferThread for
 * sending, RecvThread for listening and an AirKiss sender in parallel. SnifferThread fills the
 * shared SendData and sends through the UDPClient singleton. RecvThread hands each received packet
 * to mHandler, which filters by token and by address already seen before calling the
 * EventListener. stopSniffer sets flags that end both loops.
 */
package com.pelrovia.api;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Sends the Ssid and password, each byte checksummed with a XOR key,
 * encoded in the destination addresses of UDP packets, and reports devices
 * that answer with the current session code.
 */
public class Sniffer {
    
    /**
     * Called on the thread that owns mHandler, once per distinct sender address in a session, with
     * the address as InetAddress.toString() gives it.
     */
    public static interface EventListener {
        public void onDeviceOnline(String address);
    }
    
    public static interface Callback {
        public void onFinish();
    }

    /**
     * Listens on receivePort for device replies; its socket is created in start() and closed by
     * run() itself once running turns false.
     */
    class RecvThread extends Thread {
        private DatagramSocket socket;
        private volatile boolean running;

        private Sniffer sniffer = Sniffer.this;

        @Override
        public void run() {
            byte[] data;
            DatagramPacket packet;
            // The one-second socket timeout makes receive() return regularly, so a cleared running
            // flag is seen within about a second.
            while (this.running) {
                try {
                    // a new buffer each time: the handler reads the packet later, on its own thread
                    data = new byte[1024];
                    packet = new DatagramPacket(data, data.length);
                    // receive() is a blocking process
                    socket.receive(packet);

                    // Packets that arrive while no listener is set are dropped here rather than
                    // queued.
                    if (sniffer.listener != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_DEVICE_ONLINE, packet));
                    }
                } catch (SocketTimeoutException ste) {
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // Closing and nulling the socket lets a later start() on a fresh RecvThread bind the
            // same port again.
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        @Override
        public void start() {
            this.running = true;
            // If binding fails, super.start() is never called, so the thread stays NEW and the
            // next startSniffer tries again.
            if (socket == null) {
                try {
                    socket = new DatagramSocket(receivePort);
                    // receive operation will block till timeout
                    socket.setSoTimeout(1000);
                } catch (SocketException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
            super.start();
        }

        public void stopRunning() {
            this.running = false;
        }
        
    }

    /**
     * One encoded byte of the stream: header packs a 3-bit type and 5-bit index, value is the data
     * byte, and checksum ties them to xorKey.
     */
    static class SendData {
        public byte type;
        public byte index;
        public byte header;
        public byte value;
        public byte checksum;

        public String getData() {
            byte[] data = new byte[4];
            data[3] = this.checksum;
            data[2] = this.value;
            data[1] = this.header;
            data[0] = (byte) (0xE0);
            String hostname = null;
            try {
                hostname = InetAddress.getByAddress(data).toString();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return hostname.substring(1);
        }
    }

    /**
     * Repeats the four-step sequence burstCount times, sleeps roundIntervalMs, and loops until
     * stopped is set; a stop takes effect only after the current group of bursts ends.
     */
    class SnifferThread extends Thread {
        private Sniffer sniffer = Sniffer.this;

        @Override
        public void run() {
            // The index keeps only five bits in the header, room for 0 to 31, which this
            // 32-character cap matches.
            if (this.sniffer.ssid == null || this.sniffer.password == null
            // ssid and password may be at most 32 characters
                    || this.sniffer.ssid.length() > 32
                    || this.sniffer.password.length() > 32) {
                return;
            }

            int burstCounter = 0;
            while (!this.sniffer.stopped) {
                for (burstCounter = 0; burstCounter < burstCount; burstCounter++) {
                    // step 1 -- send random session code and length of ssid
                    this.sniffer.sendData.type = 0;
                    this.sniffer.sendData.index = 0;
                    // Type in the top three bits, index in the low five: type 1, index 3 gives
                    // 0x20 | 0x03 = 0x23.
                    this.sniffer.sendData.header = (byte) ((this.sniffer.sendData.type << 5) | (this.sniffer.sendData.index & 0x1f));
                    this.sniffer.sendData.value = (byte) this.sniffer.ssid.getBytes().length;
                    // xorKey 'w' is 0x77; for header 0x23 and value 0x61, 0x23 ^ 0x61 = 0x42, and
                    // 0x42 ^ 0x77 = 0x35.
                    this.sniffer.sendData.checksum = (byte) ((this.sniffer.sendData.header ^ this.sniffer.sendData.value) ^ xorKey);
                    // The session token travels as packet length: a token of 24 gives 64 zero
                    // bytes, and new String of zero bytes encodes back to the same count.
                    byte[] payload = new byte[this.sniffer.sessionToken + 40];
                    // The header packets go out five times in a row, so one lost packet does not
                    // lose the length.
                    for (int i = 0; i < 5; i++) {
                        this.sniffer.udpClient.send(new String(payload),
                                this.sniffer.sendData.getData(), sendPort);
                        sleepMillis(sendIntervalMs);
                    }
                    // step 2 -- send SSID
                    this.sniffer.sendData.type = 1;
                    // One packet per encoded byte, with the byte position as index, so a receiver
                    // can place bytes that arrive out of order.
                    for (int i = 0; i < this.sniffer.ssid.getBytes().length; i++) {
                        this.sniffer.sendData.index = (byte) i;
                        this.sniffer.sendData.header = (byte) ((this.sniffer.sendData.type << 5) | (this.sniffer.sendData.index & 0x1f));
                        this.sniffer.sendData.value = this.sniffer.ssid.getBytes()[i];
                        this.sniffer.sendData.checksum = (byte) ((this.sniffer.sendData.header ^ this.sniffer.sendData.value) ^ xorKey);
                        payload = new byte[40];
                        this.sniffer.udpClient.send(new String(payload),
                                this.sniffer.sendData.getData(), sendPort);
                        sleepMillis(sendIntervalMs);
                    }
                    // step 3 -- send length of password
                    this.sniffer.sendData.type = 2;
                    this.sniffer.sendData.index = 0;
                    this.sniffer.sendData.header = (byte) ((this.sniffer.sendData.type << 5) | (this.sniffer.sendData.index & 0x1f));
                    this.sniffer.sendData.value = (byte) this.sniffer.password.getBytes().length;
                    this.sniffer.sendData.checksum = (byte) ((this.sniffer.sendData.header ^ this.sniffer.sendData.value) ^ xorKey);
                    payload = new byte[40];
                    for (int i = 0; i < 5; i++) {
                        this.sniffer.udpClient.send(new String(payload),
                                this.sniffer.sendData.getData(), sendPort);
                        sleepMillis(sendIntervalMs);
                    }
                    // step 4 -- send password
                    this.sniffer.sendData.type = 3;
                    for (int i = 0; i < this.sniffer.password.getBytes().length; i++) {
                        this.sniffer.sendData.index = (byte) i;
                        this.sniffer.sendData.header = (byte) ((this.sniffer.sendData.type << 5) | (this.sniffer.sendData.index & 0x1f));
                        this.sniffer.sendData.value = this.sniffer.password.getBytes()[i];
                        this.sniffer.sendData.checksum = (byte) ((this.sniffer.sendData.header ^ this.sniffer.sendData.value) ^ xorKey);
                        payload = new byte[40];
                        this.sniffer.udpClient.send(new String(payload),
                                this.sniffer.sendData.getData(), sendPort);
                        sleepMillis(sendIntervalMs);
                    }
                }
                if (this.sniffer.stopped) {
                    return;
                }
                sleepMillis(roundIntervalMs);
            }
        }
    }

    private Sniffer() {
        this.sendData = new SendData();
        this.udpClient = UDPClient.getInstance();
        this.recvThread = new RecvThread();
        this.airKiss = AirKiss.getInstance();
    }

    /**
     * Lazily created single instance; its mHandler binds to the Looper of the thread that first
     * calls this, so that thread needs a Looper and receives all listener callbacks.
     */
    public static Sniffer getInstance() {
        if (instance == null) {
            instance = new Sniffer();
        }
        return instance;
    }
    
    public static String getVersion() {
        return "V1.1";
    }

    /**
     * An interrupt is swallowed and only cuts the sleep short; the calling loop keeps running.
     */
    private static void sleepMillis(int timeMs) {
        if (timeMs == 0)
            return;
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }
    
    /**
     * A null ssid does nothing and a null password is sent as empty; a new token and an empty
     * foundDevices list mean replies from a previous session no longer count.
     */
    public void startSniffer(String ssid, String password, Context context) {
        if (ssid == null) {
            return;
        }
        if (password == null) {
            password = "";
        }
        this.ssid = ssid;
        this.password = password;
        // For example nextInt() 123 gives 123 % 50 = 23, so the token is 24.
        this.sessionToken = 1 + (Math.abs(new Random().nextInt()) % 50);
        this.foundDevices.clear();

        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);

        try {
            this.airKiss.init(AirKiss.getBroadcastAddress(wifiManager));
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        if (snifferThread == null)
            snifferThread = new SnifferThread();

        // If the sender is still alive after a stop, clearing stopped lets its loop carry on with
        // the new ssid and password instead of starting a second thread.
        switch (this.snifferThread.getState()) {
            case NEW:
                stopped = false;
                this.snifferThread.start();
                break;
            case TERMINATED:
                snifferThread = new SnifferThread();
                stopped = false;
                this.snifferThread.start();
                break;
            default:
                stopped = false;
                Log.e(TAG,
                        "The sniffing thread is in state "
                                + this.snifferThread.getState().toString());
                break;
        }
        this.airKiss.startAirKiss(ssid, password, this.sessionToken, (byte) 0);

        // A receiver still alive has running set back to true, so a stop followed quickly by a
        // restart keeps the same thread and socket.
        switch (this.recvThread.getState()) {
            case NEW:
                break;
            case TERMINATED:
                this.recvThread = new RecvThread();
                break;
            default:
                this.recvThread.running = true;
                Log.e(TAG,
                        "The recving thread is in state "
                                + this.recvThread.getState().toString());
                return;
        }
        this.recvThread.start();
    }
    
    /**
     * Only raises flags; both threads end on their own at their next check, so they may still send
     * or receive briefly afterwards.
     */
    public void stopSniffer() {
        stopped = true;
        this.airKiss.stopAirKiss();
        this.recvThread.stopRunning();
    }
    
    /**
     * Runs on the Looper thread, so foundDevices is read and changed on one thread only.
     */
    private Handler mHandler = new Handler() {

        private Sniffer sniffer = Sniffer.this;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICE_ONLINE:
                    DatagramPacket packet = (DatagramPacket) msg.obj;
                    // The first byte of the reply must equal the session token; its byte value is
                    // compared with the int token by sign extension.
                    if (sniffer.listener != null
                            && packet.getData()[0] == sniffer.sessionToken
                                    && !sniffer.foundDevices.contains(packet.getAddress().toString())) {
                        sniffer.foundDevices.add(packet.getAddress().toString());
                        sniffer.listener.onDeviceOnline(
                                packet.getAddress().toString());
                    }
                    break;
            }

        }
    };

    private AirKiss airKiss;

    private static Sniffer instance;
    private static final int MSG_DEVICE_ONLINE = 1;

    /**
     * Address strings already reported this session; a list, so each lookup scans it.
     */
    List<String> foundDevices = new ArrayList<String>();

    private RecvThread recvThread;
    private String ssid;
    private String password;
    int sessionToken;

    private SendData sendData;

    private SnifferThread snifferThread;

    private static String TAG = "Sniffer";

    private static int sendIntervalMs = 5;

    private static int roundIntervalMs = 500;

    private static int burstCount = 50;

    private static char xorKey = 'w';

    private static int receivePort = 6001;

    private static int sendPort = 8000;

    private UDPClient udpClient;

    /**
     * Written by caller threads and read by SnifferThread, hence volatile.
     */
    private volatile boolean stopped;

    EventListener listener;
}
