/*
 * Sends port-mapping requests to the Wi-Fi gateway found from Android's DHCP info. For NAT-PMP it
 * builds the 12-byte request itself and retries over UDP with doubling timeouts. For UPnP it first
 * finds the gateway's description with a direct SSDP search, then lets weupnp's GatewayDevice
 * parse it and add the mappings. Each method maps UDP first and TCP second, and reports true only
 * when both are accepted.
 */
package com.alvovik.peeem.tools.P2P;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.tools.P2P.natpmp.NatPmpException;
import com.alvovik.peeem.tools.PMLog;

import org.bitlet.weupnp.GatewayDevice;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Asks the Wi-Fi gateway (the one Android's DHCP info names) to forward external ports to this
 * device, by NAT-PMP (RFC 6886) or UPnP IGD. Ports come as (internal UDP, internal TCP,
 * external UDP, external TCP). Without a gateway nothing is sent and both return false.
 */
public class NATUtils {
	private static final String TAG = "NATUtils";
	private static final int NATPMP_PORT = 5351;
	/**
	 * Mapping lifetime asked of the gateway, in seconds.
	 */
	private static final int LIFETIME = 7200;
	private static final int SSDP_PORT = 1900;
	private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

	public boolean mapPMP(int internalUdp, int internalTcp, int externalUdp, int externalTcp) throws NatPmpException {
		InetAddress gateway = getGateway();
		if (gateway == null)
			return false;
		// && stops at a failed UDP mapping, so TCP is then never requested.
		return mapPMP(gateway, 1, internalUdp, externalUdp) && mapPMP(gateway, 2, internalTcp, externalTcp);
	}

	/**
	 * One NAT-PMP mapping request (opcode 1 UDP, 2 TCP), sent again after 250 ms doubling each time,
	 * nine times at most. Returns whether the gateway's result code is 0 (success).
	 */
	private boolean mapPMP(InetAddress gateway, int opcode, int internalPort, int externalPort) throws NatPmpException {
		ByteBuffer request = ByteBuffer.allocate(12);
		// Wire order of a mapping request, big-endian as ByteBuffer writes by default: version 0,
		// opcode, two reserved zero bytes, internal port, suggested external port, lifetime. The
		// short casts keep the low 16 bits, so ports up to 65535 are sent as they are.
		request.put((byte) 0).put((byte) opcode).putShort((short) 0);
		request.putShort((short) internalPort).putShort((short) externalPort).putInt(LIFETIME);

		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Connecting the socket makes receive accept datagrams only from the gateway's NAT-PMP
			// port.
			socket.connect(gateway, NATPMP_PORT);
			byte[] reply = new byte[16];
			int timeout = 250;
			// The waits are 250, 500, 1000 … 64000 ms, 127750 ms in total before giving up. The
			// request is sent again at each attempt.
			for (int attempt = 0; attempt < 9; attempt++, timeout *= 2) {
				socket.send(new DatagramPacket(request.array(), 12));
				socket.setSoTimeout(timeout);
				DatagramPacket packet = new DatagramPacket(reply, reply.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				ByteBuffer answer = ByteBuffer.wrap(reply, 0, packet.getLength());
				// A reply is skipped unless it has 16 bytes, version 0 and the answer opcode,
				// which is 128 plus the request's (129 for UDP, 130 for TCP). The mask turns the
				// signed byte into 0-255.
				if (packet.getLength() < 16 || answer.get() != 0 || (answer.get() & 0xff) != 128 + opcode)
					continue;
				int result = answer.getShort() & 0xffff;
				answer.getInt(); // seconds since the gateway's epoch
				int mappedInternal = answer.getShort() & 0xffff;
				// An answer about another internal port belongs to another request and is ignored.
				if (mappedInternal != internalPort)
					continue;
				int mappedExternal = answer.getShort() & 0xffff;
				PMLog.d(TAG, "NAT-PMP opcode " + opcode + " result " + result + ": " + internalPort + " -> " + mappedExternal);
				// Any answer that gets here ends the loop: a nonzero result returns false without
				// retrying.
				return result == 0;
			}
			throw new NatPmpException("No NAT-PMP answer from " + gateway.getHostAddress());
		} catch (IOException e) {
			throw new NatPmpException("NAT-PMP request failed", e);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Finds the gateway's IGD description with a unicast SSDP search to the gateway itself, then asks
	 * it to forward both ports to localIp. Returns whether both mappings were accepted.
	 */
	public boolean mapUPNP(String localIp, int internalUdp, int internalTcp, int externalUdp, int externalTcp) throws IOException {
		InetAddress gateway = getGateway();
		if (gateway == null)
			return false;
		String location = searchIGD(gateway);
		// Only a description served by the gateway itself is used.
		if (location == null || !gateway.getHostAddress().equals(new URL(location).getHost()))
			return false;

		GatewayDevice device = new GatewayDevice();
		device.setSt(IGD);
		device.setLocation(location);
		device.setLocalAddress(InetAddress.getByName(localIp));
		try {
			device.loadDescription();
			return device.addPortMapping(externalUdp, internalUdp, localIp, "UDP", "PeeeM")
					&& device.addPortMapping(externalTcp, internalTcp, localIp, "TCP", "PeeeM");
		} catch (SAXException e) {
			// A parse error becomes an IOException so callers handle a single exception type.
			throw new IOException("Bad UPnP answer from " + location, e);
		}
	}

	/**
	 * Sends one M-SEARCH for an IGD straight to the gateway's SSDP port and waits up to 3 s for a
	 * single reply. It returns the value of the reply's first LOCATION header, matched
	 * case-insensitively, or null on timeout or when the reply has none.
	 */
	private String searchIGD(InetAddress gateway) throws IOException {
		String search = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + gateway.getHostAddress() + ":" + SSDP_PORT + "\r\n"
				+ "ST: " + IGD + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 2\r\n\r\n";
		byte[] data = search.getBytes("US-ASCII");
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(3000);
			socket.send(new DatagramPacket(data, data.length, gateway, SSDP_PORT));
			byte[] buffer = new byte[1536];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			String reply = new String(buffer, 0, packet.getLength(), "US-ASCII");
			for (String line : reply.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION"))
					return line.substring(colon + 1).trim();
			}
			return null;
		} catch (SocketTimeoutException e) {
			return null;
		} finally {
			socket.close();
		}
	}

	/**
	 * The gateway from the Wi-Fi DHCP lease, or null when there is none (no Wi-Fi, or under
	 * Robolectric).
	 */
	private InetAddress getGateway() {
		Context context = PeeeM.getAppContext();
		WifiManager wifi = context != null ? (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) : null;
		DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
		if (dhcp == null || dhcp.gateway == 0)
			return null;
		int g = dhcp.gateway; // little-endian IPv4
		byte[] address = new byte[] {(byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24)};
		try {
			return InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
