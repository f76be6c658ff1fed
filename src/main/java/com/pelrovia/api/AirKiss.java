/*
 * Sends Wi-Fi credentials to a listening device by encoding them in the lengths of UDP packets
 * filled with zero bytes: each value becomes a byte array of that length, sent to targetAddress.
 * init sets targetAddress, for example from getBroadcastAddress. startAirKiss stores the SSID,
 * password, auth type and random byte in fields and starts AirKissThread. That thread loops
 * through a preamble, a header carrying total length and CRC, and a sequence block followed by
 * sendPayload's chunks, until stopAirKiss sets the shared stopped flag.
 */
package com.pelrovia.api;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;

public class AirKiss {

	private String TAG = "AirKiss";

	private UDPClient udpClient;
	private InetAddress targetAddress;
	private String ssid;
	private String password;
	private int authType;
	private byte randomByte;

	/**
	 * UDP port, the pause in milliseconds after every packet, and how often each cycle repeats the
	 * preamble, the header and the sequence block.
	 */
	private int port = 2888;
	private int sendDelay = 5;
	private int preambleCount = 100;
	private int lengthRepeat = 20;
	private int sendRepeat = 12;

	private static AirKiss instance;

	private AirKissThread airKissThread;

	/**
	 * Written by the caller's thread and read by AirKissThread, hence volatile.
	 */
	private volatile boolean stopped;

	/**
	 * XORed into the CRC of ssid plus password before the header splits it into nibbles.
	 */
	private static char xorKey = 'w';

	public AirKiss() {
		// Make sure the instances are initialized
		udpClient = UDPClient.getInstance();
	}

	private void logPacket(byte[] packet) {
		new StringBuilder(String.valueOf(Integer.toHexString(packet.length))).append("//").append(String.valueOf(packet.length)).toString();
	}

	/**
	 * Reads bytes[0] as the unsigned low byte and bytes[1] as the high byte, so {0x1E, 0} gives 30
	 * and {0x61, 1} gives 353; every caller uses the result as a packet length.
	 */
	public static int byteArrayToInt(byte[] bytes) {
		return 0xFF & bytes[0] | (0xFF00 & bytes[1] << 8);
	}

	private void sendPayload() { 
		byte[] passwordBytes = password.getBytes();
		byte[] ssidBytes = ssid.getBytes();
		// Layout is password bytes, one authType byte, then SSID bytes; a 5-byte password and an
		// 8-byte SSID give 14 bytes.
		int dataLength = 1 + (passwordBytes.length + ssidBytes.length);
		byte[] data = new byte[dataLength];
		for (int i = 0; i < passwordBytes.length; ++i) {
			data[i] = passwordBytes[i];
		}
		data[passwordBytes.length] = (byte) authType;
		int pos = 1 + passwordBytes.length;
		for (int j = 0; j < ssidBytes.length; ++pos, ++j) {
			data[pos] = ssidBytes[j];
		}
		int sequence = 0;
		// Splits data into 4-byte chunks numbered from 0, the last one possibly shorter; 14 bytes
		// give chunks of 4, 4, 4 and 2.
		for (int i = 0; i < dataLength; i += 4, ++sequence) {
			byte[] chunk;
			if (i + 4 < dataLength) {
				chunk = new byte[4];
				for (int k = 0; k < 4; ++k) {
					chunk[k] = data[i + k];
				}
			} else {
				chunk = new byte[dataLength - i];
				for (int j = 0; j < chunk.length; ++j) {
					chunk[j] = data[i + j];
				}
			}
			byte[] crcInput = new byte[chunk.length + 1];
			crcInput[0] = (byte) sequence;
			for (int j = 0; j < chunk.length; ++j) {
				crcInput[j + 1] = chunk[j];
			}
			byte[] lengthBytes = new byte[2];
			// The CRC covers the sequence number and the chunk; only its low 7 bits survive under
			// the 0x80 mark, so the length lies in 128 to 255.
			lengthBytes[0] = (byte) (0x80 | CRC8.calcCrc8(crcInput));
			lengthBytes[1] = 0;


			byte[] packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
			this.udpClient.send(packet, this.targetAddress, this.port);
			this.logPacket(packet);
			AirKiss.sleepFor(this.sendDelay);

			// Sequence number as length 128 plus sequence, so chunk 2 is sent as 130.
			lengthBytes[0] = (byte) (sequence | 0x80);
			lengthBytes[1] = 0;
			packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
			this.udpClient.send(packet, this.targetAddress, this.port);
			this.logPacket(packet);
			AirKiss.sleepFor(this.sendDelay);

			// Each data byte goes out with high byte 1, giving a length of 256 plus its unsigned
			// value, above every control length.
			for (int j = 0; j < chunk.length; ++j) {
				lengthBytes[0] = chunk[j];
				lengthBytes[1] = 1;
				packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
				this.udpClient.send(packet, this.targetAddress, this.port);
				this.logPacket(packet);
				AirKiss.sleepFor(this.sendDelay);
			}
		}
	}

	public static InetAddress getBroadcastAddress(WifiManager wifi) throws IOException {
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; ++k) {
			quads[k] = (byte) (0xFF & broadcast >> k * 8);
		}
		return InetAddress.getByAddress(quads);
	}

	public static AirKiss getInstance() {
		if (instance == null) {
			instance = new AirKiss();
		}
		return instance;
	}

	private static void sleepFor(int ms) {
		// A zero delay skips the sleep entirely.
		if (ms == 0) {
			return;
		}

		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void init(InetAddress targetAddress) {

		// A null argument keeps the earlier target.
		if (targetAddress != null) {
			this.targetAddress = targetAddress;
		}

	}

	public void startAirKiss(String ssid, String password, int authType, byte randomByte) {
		// Without an SSID nothing is stored or started; a null password is sent as empty.
		if (ssid == null) {
			return;
		}
		if (password == null) {
			password = "";
		}
		this.authType = authType;
		this.randomByte = randomByte;
		this.ssid = ssid;
		this.password = password;

		if (airKissThread == null) {
			this.airKissThread = new AirKissThread();
		}

		// A call while the thread is still running, even one stopped and finishing its cycle, lets
		// it go on sending the new fields instead of starting another.
		switch (this.airKissThread.getState()) {
		case NEW:
			break;
		// A finished Thread cannot be started again, so a fresh one replaces it.
		case TERMINATED:
			this.airKissThread = new AirKissThread();
			break;
		default:
			stopped = false;
			return;
		}

		stopped = false;
		this.airKissThread.start();
	}

	public void stopAirKiss() {
		stopped = true;
	}

	class AirKissThread extends Thread {

		@Override
		public void run() {
			// Limits count characters, not encoded bytes; past 32 the thread ends without sending.
			if (ssid == null || password == null || ssid.length() > 32
					|| password.length() > 32) { 
				return;
			}
			// stopped is checked only here, so a stop takes effect after the current cycle.
			while (!stopped) {

				// Preamble of lengths 1, 2, 3, 4, repeated preambleCount times.
				for (int i = 0; i < preambleCount; i++) {
					for (int k = 1; k < 5; ++k) {

						byte[] packet = new byte[k];
						udpClient.send(packet, targetAddress, port);
						logPacket(packet);
						sleepFor(sendDelay);
					}
				} 

				for (int i = 0; i < lengthRepeat; i++) {
					// The length counts bytes of ssid plus password, plus one. Each 4-bit half is
					// sent as a length whose high nibble tags the field (0x0, 0x1, 0x2, 0x3). For
					// a length of 14 the lengths are 8 (a zero nibble becomes 8) and 0x1E = 30.
					byte length = (byte) (1 + (ssid.getBytes().length + password.getBytes().length)); 
					int crc = CRC8.calcCrc8((ssid + password).getBytes()); 
					byte crcByte = (byte) (crc ^ xorKey);

					byte[] lengthBytes = new byte[2];
					lengthBytes[0] = (byte) (0xF & (0xF0 | 0xF & length >> 4));
					lengthBytes[1] = 0;

					if (lengthBytes[0] == 0)
						lengthBytes[0] = 0x08;


					byte[] packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);

					lengthBytes[0] = (byte) (0x1F & (0xF0 | 0xF & length));
					lengthBytes[1] = 0;
					packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);

					// CRC nibbles tagged 0x2 and 0x3: a crcByte of 0xA5 gives 0x2A and 0x35.
					lengthBytes[0] = (byte) (0x2F & (0xF0 | 0xF & crcByte >> 4));
					lengthBytes[1] = 0;
					packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet); 
					sleepFor(sendDelay);

					lengthBytes[0] = (byte) (0x3F & (0xF0 | 0xF & crcByte));
					lengthBytes[1] = 0;
					packet = new byte[AirKiss.byteArrayToInt(lengthBytes)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);
				}

				for (int round = 0; round < sendRepeat; round++) {
					// Password byte length and random byte are split into nibbles tagged 0x4 to
					// 0x7; a length of 8 gives 0x40 and 0x58.
					byte length = (byte) password.getBytes().length;

					byte[] lengthHigh = new byte[2];
					lengthHigh[0] = (byte) (0x4F & (0xF0 | 0xF & length >> 4));
					lengthHigh[1] = 0;
					byte[] lengthLow = new byte[2];
					lengthLow[0] = (byte) (0x5F & (0xF0 | length & 0xF));
					lengthLow[1] = 0;
					byte[] randomHigh = new byte[2];
					randomHigh[0] = (byte) (0x6F & (0xF0 | 0xF & randomByte >> 4));
					randomHigh[1] = 0;
					byte[] randomLow = new byte[2];
					randomLow[0] = (byte) (0x7F & (0xF0 | randomByte & 0xF));
					randomLow[1] = 0;

					byte[] packet = new byte[AirKiss.byteArrayToInt(lengthHigh)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);

					packet = new byte[AirKiss.byteArrayToInt(lengthLow)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);

					packet = new byte[AirKiss.byteArrayToInt(randomHigh)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);

					packet = new byte[AirKiss.byteArrayToInt(randomLow)];
					udpClient.send(packet, targetAddress, port);
					logPacket(packet);
					sleepFor(sendDelay);
					// The payload follows every sequence block, so one cycle sends it sendRepeat
					// times.
					sendPayload();
				}
			}

		}
	}
}
