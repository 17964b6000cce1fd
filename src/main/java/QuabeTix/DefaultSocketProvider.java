package QuabeTix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

public class DefaultSocketProvider implements NetworkFactory
{
	@Override
	public DatagramSocket createDatagramSocket(InetAddress ipAddress, int port, boolean throwBind) 
	throws java.io.IOException
	{
		// throwBind is not used; the socket is bound straight to ipAddress and port.
		return new DatagramSocket(port, ipAddress);
	}

	@Override
	public MulticastSocket createMulticastSocket(InetAddress ipAddress, int port, boolean throwBind) 
	throws java.io.IOException
	{
		// Binds to the port only and ignores ipAddress.
		return new MulticastSocket(port);
	}

	@Override
	public void setDatagramTimeout(DatagramSocket sock, int timeout)
	throws java.net.SocketException
	{
	}

	@Override
	public void connectDatagram(DatagramSocket sock, InetAddress host, int port)
	throws IllegalArgumentException, SecurityException
	{
	}

	@Override
	public boolean isBound(DatagramSocket sock)
	{
		return false;
	}
	/**
	 * Sets the ttl of the multicast packet.
	 * This ttl controls (along with the packet) how many routers the packet may go through.
	 * This ttl is set globally at the socket level.
	 * 
	 * @param sock, socket to send the packet with.
	 * @param ttl, the int value representing the packet ttl.
	 */
	@Override
	public void setMulticastTtl(MulticastSocket sock, int ttl)
	throws java.io.IOException
	{
		sock.setTTL((byte)ttl);
	}

	/**
	 * receives the ttl of the multicast packet.
	 * This ttl controls (along with the packet) how many routers the packet may go through.
	 * This ttl is set globally at the socket level.
	 * 
	 * @param sock, socket to receive the ttl from.
	 * @return ttl, the int value representing the ttl of the specific socket.
	 */
	@Override
	public int receiveMulticast(MulticastSocket sock)
	throws java.io.IOException
	{	
		return sock.getTTL();
	}

	@Override
	public void setSocketLinger(Socket sock, int seconds)
	throws java.net.SocketException
	{
	}

	@Override
	public void setDatagramSendBuffer(DatagramSocket sock, int size)
	throws java.net.SocketException
	{
	}

	@Override
	public void setSocketTimeout(Socket sock, int timeout)
	throws java.net.SocketException
	{
	}

	@Override
	public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length)
	{
		// A copy is taken so that later changes to data do not affect the packet.
		byte[] temp = new byte[length];
		System.arraycopy(data, offset, temp, 0, length);

		packet.setData(temp);
		packet.setLength(length);
	}

 	@Override
 	public File[] getRootDirs()
    {
    	return new File[0];
    }

	static int renameCounter = 0;

	@Override
	public File getTempFile() throws ProtocolException
	{
		// Names depend on the current thread's hash, and up to 10000 suffixes are tried before
		// giving up.
		int hash = Thread.currentThread().hashCode();
		int i = 1;

		// The path is relative, so the file is created in the working directory.
		File f = new File("ipw" + hash + "0.tmp");
		while (f.exists())
		{
			if (i == 10000)
			{
				throw new ProtocolException(285, "Could not create temporary file.");
			}
			f = new File("ipw" + hash + i++ + ".tmp");
		}

		return f;
	}

	@Override
	public File getFileByName(String dir) throws ProtocolException
	{
	    int hash = Thread.currentThread().hashCode();
		int i = 1;

		// Yields "" when dir is empty or does not exist, so the file then falls back to the
		// working directory.
		String s = normalizeDirectory(dir);

		File f = new File(s + "ipw" + hash + "0.tmp");
		while (f.exists())
		{
			if (i == 10000)
			{
				throw new ProtocolException(285, "Could not create temporary file.");
			}
			f = new File(s + "ipw" + hash + i++ + ".tmp");
		}

		return f;
	}

	private String normalizeDirectory(String dir) throws ProtocolException
    {
        if (dir != null && dir.length() > 0)
        {
            if (!dir.endsWith("/"))
                dir += "/";

            if (!new File(dir).exists())
                dir = "";
        }
        else
            dir = "";

        return dir;
    }


	/**
	 *
	 * @param FileName file name of the target file to open or create.
	 * @param offset offset of the random access file
	 * @return RandomAccessFile
	 * @throws IOException
	 */
	@Override
	public RandomAccessFile openRandomAccess(String FileName, long offset) throws IOException {
		File f = new File (FileName);
		// Offset 0 truncates the file. A nonzero offset keeps only the bytes before it, by copying
		// them through a renamed temporary file.
		if (offset == 0) {
			if (f.exists()) {
				f.delete();
			}
			return new RandomAccessFile(FileName, "rw");
		} else {
			if (f.exists()) {
				File tempFile = new File(FileName + (renameCounter++));
				f.renameTo(tempFile);
				FileInputStream inStream = new FileInputStream(tempFile);
				FileOutputStream outStream = new FileOutputStream(FileName);

				boolean done = false;
				long total = 0;
				byte[] buffer = new byte[4096];
				int length = 0;
				long preLength = 0;
				// copy the existing content up to the offset
				while (!done && (preLength = inStream.read(buffer)) != -1) {
					total += preLength;
					// Writes only up to offset within the last chunk. Example: with offset 5000
					// and a 4096-byte buffer, the second chunk writes 904 bytes.
					done = total >= offset;

					if (done)
						length = (int)(preLength - (total - offset));
					else
						length = (int)preLength;

					outStream.write(buffer, 0, length);
				}
				outStream.close();
				inStream.close();
				tempFile.delete();
			}
			RandomAccessFile ret = new RandomAccessFile(FileName, "rw");
			// If the file was shorter than offset, the seek leaves a gap that later writes extend
			// over.
			ret.seek(offset);
			return ret;
		}
	}
 }
