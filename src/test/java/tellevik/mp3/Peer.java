package tellevik.mp3;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** Test helper: a UDP socket on a loopback address that plays a point, page device or operator. */
final class Peer implements AutoCloseable {
	static final InetAddress CONSOLE = address("127.0.0.1");
	final DatagramSocket socket;

	Peer(String ip, int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(ip, port));
	}

	static InetAddress address(String ip) {
		try {
			return InetAddress.getByName(ip);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next datagram, or null when none comes within the time. */
	byte[] receive(int millis) throws Exception {
		socket.setSoTimeout(millis);
		DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
		try {
			socket.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/** The next datagram whose text starts with prefix, skipping others. */
	String receiveText(String prefix, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			byte[] b = receive((int) Math.max(1, end - System.currentTimeMillis()));
			if (b != null && new String(b, "ISO-8859-1").startsWith(prefix)) {
				return new String(b, "ISO-8859-1");
			}
		}
		throw new AssertionError("no datagram starting with " + prefix);
	}

	/** Drops what arrives for the next half second. */
	void drain() throws Exception {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			receive(50);
		}
	}

	void send(byte[] data, int port) throws Exception {
		socket.send(new DatagramPacket(data, data.length, CONSOLE, port));
	}

	void send(String text, int port) throws Exception {
		send(text.getBytes("ISO-8859-1"), port);
	}

	@Override
	public void close() {
		socket.close();
	}
}
