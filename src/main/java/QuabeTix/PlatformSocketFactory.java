/*
 * Supplies standard platform sockets and files: datagram and multicast sockets with optional
 * address reuse, the file-system roots, and random-access files positioned at an offset. Socket
 * creation tries the reuse setting first and falls back to a plain socket if any step throws.
 */
package QuabeTix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public class PlatformSocketFactory extends NetworkSocketFactory implements NetworkFactory {

    @Override
    public boolean isBound(DatagramSocket datagramSocket) {
        try {
            return datagramSocket.getReuseAddress();
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean reuse) throws IOException {
        // A failure in setReuseAddress or bind lands in the fallback, whose own IOException
        // propagates to the caller.
        try {
            // create unbound so the reuse option can be set before binding
            DatagramSocket datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(reuse);
            datagramSocket.bind(new InetSocketAddress(addr, port));
            return datagramSocket;
        } catch (Throwable ignored) {
        }
        // fall back to a plain socket without the reuse option
        return new DatagramSocket(port, addr);
    }

    @Override
    public MulticastSocket createMulticastSocket(InetAddress addr, int port, boolean reuse) throws IOException {
        try {
            MulticastSocket socket = new MulticastSocket(port);
            socket.setReuseAddress(reuse);
            return socket;
        } catch (Throwable ignored) {
        }
        // fall back to a plain socket without the reuse option
        return new MulticastSocket(port);
    }

    @Override
    public File[] getRootDirs() {
        return File.listRoots();
    }

    @Override
    public RandomAccessFile openRandomAccess(String filePath, long fileOffset) throws IOException {
        // Mode rw creates the file if it is absent. setLength then cuts the file at the offset, so
        // a 500-byte file opened at 100 keeps 100 bytes and writes continue from there.
        RandomAccessFile stream = new RandomAccessFile(filePath, "rw");
        stream.seek(fileOffset);
        stream.setLength(fileOffset);
        return stream;
    }

}
