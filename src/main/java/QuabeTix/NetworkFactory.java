/*
 * Declares file and socket operations behind one interface: finding root, temporary and named
 * files, opening random-access files with a given length, creating datagram and multicast sockets,
 * and setting timeouts, TTL, send buffer size and linger on existing sockets. A failure surfaces
 * as the checked exception its method declares, mostly IOException or SocketException, with
 * ProtocolException for temporary and named file lookups.
 */
package QuabeTix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

interface NetworkFactory
{
	File[] getRootDirs();

	File getTempFile() throws ProtocolException;

	File getFileByName(String fileName) throws ProtocolException;

	RandomAccessFile openRandomAccess(String name, long length) throws IOException;

	DatagramSocket createDatagramSocket(InetAddress source, int port, boolean use)
			throws IOException;

	int receiveMulticast(MulticastSocket ms) throws IOException;

	void setPacketData(DatagramPacket dp, byte[] data, int offset, int dataLength);

	void connectDatagram(DatagramSocket us, InetAddress inetAddress, int port) 
			throws IllegalArgumentException, SecurityException;

	void setDatagramTimeout(DatagramSocket us, int timeout) throws SocketException;

	boolean isBound(DatagramSocket us);

	void setMulticastTtl(MulticastSocket tmpms, int localNetworkTTL)
			throws IOException;

	MulticastSocket createMulticastSocket(InetAddress source, int port, boolean multicast)
			throws IOException;

	void setDatagramSendBuffer(DatagramSocket us, int size) throws SocketException;

	void setSocketTimeout(Socket s, int timeout) throws SocketException;

	void setSocketLinger(Socket s, int linger) throws SocketException;
}
