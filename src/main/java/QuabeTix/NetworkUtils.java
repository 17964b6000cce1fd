/*
 * Static helpers that wrap JDK calls for timing, array copying, monitor wait and notify, DNS
 * lookup by address family, map and collection access, socket endpoints, path joining and encoded
 * readers. Address lookups chain together: getLocalIPv4Address calls getLocalHostAddress, which
 * resolves the local host name through resolveHostAddress and resolveAddress. Lookup failures
 * surface as ProtocolException. The socket helpers instead return 0 or an empty string for a null
 * socket.
 */
package QuabeTix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class NetworkUtils {
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static void copyBytes(byte[] source, int sourcePos, byte[] dest, int destPos, int length) {
        System.arraycopy(source, sourcePos, dest, destPos, length);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    /**
     * The caller must already hold lock's monitor, or Object.notifyAll throws
     * IllegalMonitorStateException.
     */
    public static void notifyAllWaiters(Object lock) {
        lock.notifyAll();
    }

    /** As notifyAllWaiters, taking the lock's monitor first. */
    public static void notifyTarget(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * The caller must hold lock's monitor, and a timeout of 0 waits until notified. An interrupt
     * ends the wait early and is not rethrown, which leaves the thread's interrupt flag cleared.
     */
    public static void waitFor(Object lock, int timeout) {
        try {
            lock.wait(timeout);
        } catch (InterruptedException ignored) {
        }
    }

    public static String getLocalHostName() throws ProtocolException {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            throw new ProtocolException(ex);
        }
    }

    public static boolean isIPv6(InetAddress address) {
        return address instanceof Inet6Address;
    }

    /**
     * Returns the first address of the requested family in resolver order. Lookup failures are
     * wrapped in ProtocolException, and a host with no address of that family raises one with
     * code 0.
     */
    public static InetAddress resolveAddress(String hostName, boolean preferIPv6) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostName);
            for (int i = 0; i < addresses.length; i++) {
                // Example: for resolver results [IPv4, IPv6] with preferIPv6 true, the IPv4 entry
                // fails both tests and the IPv6 entry is returned.
                if (preferIPv6 && isIPv6(addresses[i])) {
                    return addresses[i];
                }
                if (!preferIPv6 && !isIPv6(addresses[i])) {
                    return addresses[i];
                }
            }
        } catch (Exception ex) {
            throw new ProtocolException(ex);
        }
        throw new ProtocolException(0, "Could not detect an IPv" + (preferIPv6 ? "6" : "4") + " address for hostname \"" + hostName + "\".");
    }

    public static String resolveHostAddress(String hostName, boolean preferIPv6) throws ProtocolException {
        return resolveAddress(hostName, preferIPv6).getHostAddress();
    }

    public static String getLocalHostAddress(boolean preferIPv6) throws ProtocolException {
        return resolveHostAddress(getLocalHostName(), preferIPv6);
    }

    public static String getLocalIPv4Address() {
        return getLocalHostAddress(false);
    }

    public static Object mapGet(Map map, Object key) {
        return map.get(key);
    }

    public static void mapPut(Map map, Object key, Object value) {
        map.put(key, value);
    }

    public static Awaitable enumerateKeys(Map map) {
        Map source = map;
        // A Hashtable is cloned so iteration runs over a shallow snapshot of its keys. Any other
        // map's key set is iterated directly.
        if (map instanceof Hashtable) {
            source = (Map) ((Hashtable) map).clone();
        }
        return enumerate(source.keySet());
    }

    public static Awaitable enumerate(Collection collection) {
        return new IteratorAwaitable(collection.iterator());
    }

    public static int mapSize(Map map) {
        return map.size();
    }

    public static int getServerPort(ServerSocket socket) {
        // A null socket yields 0 here, and "" in the address helpers, instead of throwing.
        if (socket == null) {
            return 0;
        }
        return socket.getLocalPort();
    }

    public static String getServerAddress(ServerSocket socket) {
        if (socket == null) {
            return "";
        }
        return socket.getInetAddress().getHostAddress();
    }

    public static String joinPath(String parent, String child) {
        // When one side is null or empty, the other side is returned exactly as given, without
        // separator conversion.
        if (parent == null || parent.length() == 0) {
            return child;
        }
        if (child == null || child.length() == 0) {
            return parent;
        }
        // A child that starts with a slash or backslash is taken as absolute and returned
        // unchanged.
        if (child.startsWith("\\") || child.startsWith("/")) {
            return child;
        }
        String base = parent.replaceAll("\\\\", "/");
        String relative = child.replaceAll("\\\\", "/");
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        // Backslashes in File.separator are doubled because replaceAll reads them as escapes in
        // the replacement. Example on Windows: parent "C:\dir" and child "sub/f.txt" become
        // "C:/dir/sub/f.txt", then "C:\dir\sub\f.txt".
        return (base + relative).replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
    }

    public static String getRemoteAddress(Socket socket) {
        if (socket == null) {
            return "";
        }
        return socket.getInetAddress().getHostAddress();
    }

    public static int getRemotePort(Socket socket) {
        if (socket == null) {
            return 0;
        }
        return socket.getPort();
    }

    public static BufferedReader openReader(InputStream stream, String encoding) {
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(stream, encoding);
        } catch (UnsupportedEncodingException ignored) {
            // An unsupported encoding name falls back to the platform default charset instead of
            // failing.
            reader = new InputStreamReader(stream);
        }
        return new BufferedReader(reader);
    }

    public static String[] resolveAllAddresses(String hostName) {
        // A failed lookup, or a lookup with no results, yields a one-element array holding an
        // empty string. Otherwise each entry is InetAddress.toString, in the "hostname/literal"
        // form.
        String[] values = {""};
        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostName);
            if (addresses.length > 0) {
                values = new String[addresses.length];
            }
            for (int i = 0; i < addresses.length; i++) {
                values[i] = addresses[i].toString();
            }
        } catch (Exception ignored) {
            values = new String[]{""};
        }
        return values;
    }
}
