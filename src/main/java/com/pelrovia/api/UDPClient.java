/*
 * Holds one shared broadcast-enabled UDP socket for fire-and-forget sends and runs request-reply
 * exchanges as AsyncTasks on a cached thread pool. send resolves a host string or takes an address
 * and sends a single datagram on the shared socket. sendAndRecv refuses multicast hosts and starts
 * a UDPTask, which opens its own socket, sends once, waits for one reply up to the timeout, and
 * reports the outcome to a UDPListener on the task's background thread. getBroadcastAddress
 * derives the subnet broadcast address from DHCP data.
 */
package com.pelrovia.api;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UDPClient {
    public static interface UDPListener {
        public void onMessage(String msg);

        public void onTimeout();

        public void onIOException();
    }

    /**
     * Returns null when no DHCP info is available, so callers must handle a null address.
     */
    public static InetAddress getBroadcastAddress(WifiManager wifi) throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();

        if (dhcp == null) {
            Log.e("UDPHelper", "Could not get dhcp info");
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte of the int becomes the first octet, so the int is read as holding the
        // first octet in its low byte.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    // Singleton Pattern
    public static UDPClient getInstance() {
        return INSTANCE;
    }

    /**
     * Created eagerly when the class loads; if the socket cannot be opened, socket stays null.
     */
    private static final UDPClient INSTANCE = new UDPClient();

    private ExecutorService executor = Executors.newCachedThreadPool();

    private DatagramSocket socket = null;

    // Avoid initialization outside the class
    private UDPClient() {
        try {
            this.socket = new DatagramSocket();
            this.socket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload is sent as its default-charset bytes; a failed resolve or send is only printed,
     * never reported.
     */
    public void send(String payload, String hostname, int port) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        }

        DatagramPacket packet = new DatagramPacket(payload.getBytes(), payload.getBytes().length, addr, port);
        try {
            this.socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] payload, InetAddress hostAddr, int port) {
        DatagramPacket packet = new DatagramPacket(payload, payload.length, hostAddr, port);
        try {
            this.socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendAndRecv(String payload, String host, int port,
            UDPListener listener, int timeout) {

        try {
            // A host that cannot be resolved is only printed, and the request still goes ahead.
            if (InetAddress.getByName(host).isMulticastAddress()) {
                Log.e("", "Calling _send_ on an multicast address is not allowed");
                return;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            this.socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // From Honeycomb on, executeOnExecutor runs tasks in parallel on the cached pool instead
        // of one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new UDPTask(payload, host, port, listener, timeout)
                    .executeOnExecutor(this.executor, new Void[0]);
        } else {
            new UDPTask(payload, host, port, listener, timeout).execute(new Void[0]);
        }
    }

    /**
     * One request and at most one reply, each on its own socket, so replies to parallel requests
     * do not mix.
     */
    class UDPTask extends AsyncTask<Void, Void, Void> {

        private UDPListener listener;
        private String payload;
        private String host;
        private int port;
        private int timeout;

        public UDPTask(String payload, String host, int port, UDPListener listener, int timeout) {
            this.host = host;
            this.port = port;
            this.payload = payload;
            this.listener = listener;
            this.timeout = timeout;
        }

        private Void doRequest() {
            InetAddress hostAddr = null;
            try {
                hostAddr = InetAddress.getByName(this.host);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }

            DatagramSocket socket = null;
            DatagramPacket packet = null;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(this.timeout);
            } catch (SocketException e) {
                e.printStackTrace();
                return null;
            }

            packet = new DatagramPacket(this.payload.getBytes(), this.payload.getBytes().length, hostAddr,
                    this.port);

            byte[] data = new byte[1024];
            String result = null;

            try {
                socket.send(packet);
                packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                // Only the bytes actually received are decoded, not the whole 1024-byte buffer.
                result = new String(data, 0, packet.getLength());
            } catch (SocketTimeoutException ste) {
                if (this.listener != null)
                    this.listener.onTimeout();
            } catch (Exception ioe) {
                ioe.printStackTrace();
                if (this.listener != null)
                    this.listener.onIOException();
            }

            // The socket is closed before onMessage, so listeners cannot reuse it.
            socket.close();

            // onMessage fires only after a reply; a timeout or error has already gone to onTimeout
            // or onIOException.
            if (this.listener != null && result != null)
                this.listener.onMessage(result);

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return doRequest();
        }
    }
}
