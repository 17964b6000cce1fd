/*
 * Sends and receives UDP multicast datagrams over a MulticastSocket. Settings are kept in fields
 * while the connection is inactive (state 1); open(), reached through setActive(true), applies
 * them to a new socket and moves to state 2. Most setters also push a change to the live socket or
 * packet under syncObject. Sends reuse one DatagramPacket aimed at the remote host and port. A
 * ReceiveThread polls the socket, copies each datagram and hands it to the DataListener unless
 * acceptData has paused it, and setActive(false) or interruptWait stops the thread and closes the
 * socket.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MulticastConnection extends ProtocolSettings
{
    /**
     * Connection state: 1 is inactive and 2 is active; isActive and the setters that touch the
     * live socket test for 2.
     */
    private int state = 1;

    private MulticastSocket socket = null;
    private DatagramPacket packet = null;
    /**
     * A new receiver is created on each open. close does not clear it, so setActive(false) only
     * calls stopReceiving on it while state is 2.
     */
    private ReceiveThread receiver = null;

    private String group = "";

    private String remoteHost = "";
    private int remotePort = 0;

    private String sendInterface = "";
    private String interfaceAddress = "";
    private int localPort = 0;
    /**
     * At open and whenever they change while active, inBufferSize goes to
     * networkFactory.setDatagramTimeout and outBufferSize goes to setDatagramSendBuffer.
     */
    private int inBufferSize = 2048;
    private int outBufferSize = 2048;
    private boolean acceptData = true;
    private int ttl = 7;

    /**
     * Size of the receive packet buffer, which ReceiveThread copies when it is built;
     * DatagramPacket discards the bytes of a longer datagram beyond this length.
     */
    private int bufferSize = 2048;
    private boolean shareLocalPort = false;
    /**
     * Stays null when the constructor is given anything other than a DataListener, and then
     * dispatchData and onError deliver nothing.
     */
    private DataListener listener = null;
    /**
     * Loopback mode on the socket, kept apart from acceptData, which pauses or resumes delivery
     * in the receive thread.
     */
    private boolean loopback = true;

    public MulticastConnection(Object dataListener, Object jdkVersion)
    {
        super(jdkVersion);

        if (dataListener instanceof DataListener)
            listener = (DataListener)dataListener;
    }

    /**
     * Only reassigns fields: the socket is not closed and the receive thread is not stopped here.
     */
    private void reset()
    {
        state = 1;

        socket = null;
        packet = null;
        receiver = null;

        group = "";

        remoteHost = "";
        remotePort = 0;

        sendInterface = "";
        interfaceAddress = "";
        localPort = 0;
        inBufferSize = 2048;
        outBufferSize = 2048;
        acceptData = true;
        ttl = 7;
        bufferSize = 2048;
        shareLocalPort = false;
        loopback = true;
    }

    // #region ConfigurationString Members

    @Override
    protected String processConfigProperty(ConfigEntry g) throws ProtocolException
    {
        // Stays empty when a value is being set, so a set returns an empty string.
        String value = "";

        // Each block sets the property when the entry carries a value and otherwise returns it as
        // text; for example, a name-only InBufferSize entry returns "2048" by default.
        if (g.matchesName("QOSFlags"))
        {
            if (!g.isNameOnly())
                setQosFlags(g.getInteger());
            else
                value = getQOSFlags() + "";

            return value;
        }

        if (g.matchesName("ShareLocalPort"))
        {
            if (!g.isNameOnly())
                setShareLocalPort(g.getBoolean());
            else
                value = isShareLocalPort() + "";

            return value;
        }

        if (g.matchesName("InBufferSize"))
        {
            if (!g.isNameOnly())
                setInBufferSize(g.getInteger());
            else
                value = getInBufferSize() + "";

            return value;
        }

        if (g.matchesName("OutBufferSize"))
        {
            if (!g.isNameOnly())
                setOutBufferSize(g.getInteger());
            else
                value = getOutBufferSize() + "";

            return value;
        }
        // SocketHandle can only be read; string concatenation turns a null socket into "null"
        // while inactive.
        if (g.matchesName("SocketHandle"))
        {
            if (!g.isNameOnly())
                throw new ProtocolException(702, "SocketHandle cannot be set through config.");
            else
                value = getSocket() + "";

            return value;
        }

        // Default
        return super.processConfigProperty(g);
    }

    /**
     * Replaces only the socket reference; state, packet and the receive thread's own captured
     * socket are left as they are.
     */
    public void setSocket(Object value) throws ProtocolException
    {
        socket = (MulticastSocket)value;
    }

    public Object getSocket()
    {
        return socket;
    }

    // #endregion

    // #region Methods

    public void send(byte[] data) throws ProtocolException
    {
        // Goes through sendChecked, so a null or empty array is ignored.
        sendChecked(data);
    }

    public int getQOSFlags()
    {
        return 0;
    }

    public void setQosFlags(int newValue) throws ProtocolException
    {
        throw new ProtocolException(702, "SetQOSFlags not yet implemented.");
    }

    /**
     * Runs under syncObject, so opening and closing cannot interleave with sends, setters or a
     * paused dispatch.
     */
    public void setActive(boolean newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (newValue)
            {
                // A second activation is refused with 104, while deactivating an inactive
                // connection does nothing.
                if (state == 2)
                    throw new ProtocolException(104, "Control is already Active.");

                // Open multicast
                open();
            }
            else
            {
                if (state == 2)
                {
                    // The thread is marked stopped before the socket closes, so the exception its
                    // blocked receive then throws finds state 2 and ends the loop instead of
                    // reporting an error.
                    receiver.stopReceiving();
                    close();
                }
            }
        }
    }

    public boolean isActive()
    {
        synchronized (syncObject)
        {
            return state == 2;
        }
    }

    /**
     * setActive calls this with syncObject held, which also covers the getBufferSize call the
     * receive thread makes while it is being built.
     */
    void open() throws ProtocolException
    {
        try
        {
            // An empty interfaceAddress gives the factory a null local address, and the local host
            // address is then used as the multicast interface.
            InetAddress targetAddr = interfaceAddress.length() == 0 ? null : java.net.InetAddress.getByName(interfaceAddress);
            InetAddress remote = java.net.InetAddress.getByName(remoteHost);

            socket = networkFactory.createMulticastSocket(targetAddr, localPort, shareLocalPort);

            // shareLocalPort is overwritten with what the factory reports for the created socket,
            // so isShareLocalPort describes the opened socket.
            shareLocalPort = networkFactory.isBound(socket);

            // Interface
            socket.setInterface(targetAddr == null ? InetAddress.getLocalHost() : targetAddr);

            // The 100 ms timeout makes receive throw SocketTimeoutException, an
            // InterruptedIOException, so the receive loop regularly rechecks for a stop.
            socket.setSoTimeout(100);

            // Opts
            networkFactory.setMulticastTtl(socket, ttl);
            networkFactory.setDatagramSendBuffer(socket, outBufferSize);
            networkFactory.setDatagramTimeout(socket, inBufferSize);

            // Loopback
            if (getJdkVersion() >= 4)
            {
                // setLoopbackMode(true) disables loopback on a MulticastSocket, so the flag is
                // inverted going in and again when read back: loopback true passes false, and a
                // reported false stores true.
                socket.setLoopbackMode(!loopback);
                this.loopback = !socket.getLoopbackMode();
            }

            // Packet
            packet = new DatagramPacket(new byte[1], 1, remote, remotePort);

            // Receive thread
            receiver = new ReceiveThread(useDaemonThreads);

            // When acceptData is false the receiver starts paused, so incoming data is not
            // dispatched until it is resumed.
            if (!acceptData)
                receiver.pause();

            // The thread copies socket and bufferSize in its field initializers, so it must be
            // built after the socket exists; state becomes 2 only once it has started.
            receiver.start();

            state = 2;
        }
        catch (IOException ex)
        {
            // On an I/O failure the partly opened socket is closed and state stays 1 before the
            // error is rethrown as a ProtocolException.
            close();
            throw new ProtocolException(ex);
        }
    }

    /**
     * Marks the connection inactive and drops the socket and packet; setActive stops the receive
     * thread before calling this.
     */
    void close()
    {
        state = 1;

        if (socket != null)
            socket.close();

        socket = null;
        packet = null;
    }

    /**
     * While active, only a real change reaches the receiver: turning on resumes a paused thread
     * and turning off pauses it. While inactive the value is only stored, and open applies it.
     */
    public void setAcceptData(boolean value)
    {
        synchronized (syncObject)
        {
            if (state == 2)
            {
                if (value && !acceptData)
                    receiver.resumeReceiving();
                else if (!value && acceptData)
                    receiver.pause();
            }

            acceptData = value;
        }
    }

    public boolean isAcceptData()
    {
        return acceptData;
    }

    public int getBufferSize()
    {
        synchronized (syncObject)
        {
            return bufferSize;
        }
    }

    /**
     * A null array or zero count returns without checking state; otherwise the connection must be
     * active (109).
     */
    public void sendRange(byte[] data, int index, int count) throws ProtocolException
    {
        if (data != null && count != 0)
        {
            synchronized (syncObject)
            {
                if (state != 2)
                    throw new ProtocolException(109, "Control must be Active for this operation.");

                // The bytes go into the shared packet and are counted by onTransfer before the
                // send, so a send that throws has already been counted. The lock keeps another
                // sender from replacing the packet data in between.
                networkFactory.setPacketData(packet, data, index, count);
                onTransfer(count);

                try
                {
                    socket.send(packet);
                }
                catch (IOException ex)
                {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    /**
     * Sends the whole array; null or empty input is ignored.
     */
    public void sendChecked(byte[] data) throws ProtocolException
    {
        if (data != null && data.length != 0)
            sendRange(data, 0, data.length);
    }

    /**
     * While active the live socket is changed first; if that throws, ttl keeps its old value.
     */
    public void setTtl(int newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state == 2)
            {
                try
                {
                    networkFactory.setMulticastTtl(socket, newValue);
                }
                catch (IOException ex)
                {
                    throw new ProtocolException(ex);
                }
            }

            ttl = newValue;
        }
    }

    /**
     * While active the value comes from networkFactory.receiveMulticast on the socket, and the
     * stored ttl is returned if that throws.
     */
    public int getTtl()
    {
        synchronized (syncObject)
        {
            if (state == 2)
            {
                try
                {
                    return networkFactory.receiveMulticast(socket);
                }
                catch (IOException ex)
                {
                    return ttl;
                }
            }
            else
            {
                return ttl;
            }
        }
    }

    public void setInBufferSize(int newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state == 2)
            {
                try
                {
                    // As with setTtl, a failure on the live socket leaves the stored size
                    // unchanged; the same holds for setOutBufferSize.
                    networkFactory.setDatagramTimeout(socket, newValue);
                }
                catch (SocketException ex)
                {
                    throw new ProtocolException(ex);
                }
            }

            inBufferSize = newValue;
        }
    }

    public int getInBufferSize()
    {
        synchronized (syncObject)
        {
            return inBufferSize;
        }
    }

    public void setOutBufferSize(int newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state == 2)
            {
                try
                {
                    networkFactory.setDatagramSendBuffer(socket, newValue);
                }
                catch (SocketException ex)
                {
                    throw new ProtocolException(ex);
                }
            }

            outBufferSize = newValue;
        }
    }

    public int getOutBufferSize()
    {
        synchronized (syncObject)
        {
            return outBufferSize;
        }
    }

    public void joinGroup(String startSource) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state != 2)
                throw new ProtocolException(109, "Control must be Active for this operation.");

            if (startSource != null && startSource.length() != 0)
            {
                boolean join = true;
                int index = 0;

                if (startSource.charAt(0) == '-')
                {
                    index = 1;
                    join = false;
                }
                else if (startSource.charAt(0) == '+')
                {
                    index = 1;
                }

                String addr = startSource.substring(index);

                try
                {
                    if (join)
                        socket.joinGroup(java.net.InetAddress.getByName(addr));
                    else
                        socket.leaveGroup(java.net.InetAddress.getByName(addr));
                }
                catch (IOException ex)
                {
                    throw new ProtocolException(ex);
                }

                group = addr;
            }
        }
    }

    public String getGroup()
    {
        return group;
    }

    /**
     * Null becomes empty. An empty value is stored but not applied to an open socket, which keeps
     * its current interface.
     */
    public void setInterface(String newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (newValue == null)
                newValue = "";

            if (state == 2 && newValue.length() > 0)
            {
                try
                {
                    socket.setInterface(java.net.InetAddress.getByName(newValue));
                }
                catch (IOException ex)
                {
                    throw new ProtocolException(ex);
                }
            }

            interfaceAddress = newValue;
        }
    }

    /**
     * While active the socket's actual interface is reported, and an error yields an empty string
     * rather than the stored address.
     */
    public String getInterface()
    {
        synchronized (syncObject)
        {
            if (state == 2)
            {
                try
                {
                    return socket.getInterface().getHostAddress();
                }
                catch (IOException ex)
                {
                    return "";
                }
            }
            else
            {
                return interfaceAddress;
            }
        }
    }

    public void setSendInterface(String value)
    {
        synchronized (syncObject)
        {
            sendInterface = value;
        }
    }

    public String getSendInterface()
    {
        return sendInterface;
    }

    /**
     * While inactive it reports the local host's address, or an empty string if that cannot be
     * resolved.
     */
    public String getLocalAddress()
    {
        synchronized (syncObject)
        {
            if (state == 2)
                return socket.getLocalAddress().getHostAddress();
            else
            {
                try
                {
                    return java.net.InetAddress.getLocalHost().getHostAddress();
                }
                catch (UnknownHostException ex)
                {
                    return "";
                }
            }
        }
    }

    public void setLocalHost(String newValue) throws ProtocolException
    {
        throw new ProtocolException(702, "SetLocalHost not yet implemented.");
    }

    /**
     * Reports false below JDK version 4, where open never sets loopback on the socket.
     */
    public boolean isLoopbackMode()
    {
        if (getJdkVersion() < 4)
            return false;

        return loopback;
    }

    /**
     * Below JDK 4 it throws 702. While inactive it only stores the flag, and open applies it.
     */
    public void setLoopbackMode(boolean newValue) throws ProtocolException
    {
        if (getJdkVersion() < 4)
            throw new ProtocolException(702, "SetLoopback not yet implemented.");

        try
        {
            if (state == 2)
            {
                // Jdk14: if .Loopback == true, the getLoopbackMode method
                // actually returns false.
                socket.setLoopbackMode(!newValue);
                loopback = !socket.getLoopbackMode();
            }
            else
            {
                loopback = newValue;
            }
        }
        catch (SocketException ex)
        {
            throw new ProtocolException(ex);
        }
    }

    public boolean isShareLocalPort()
    {
        return shareLocalPort;
    }

    /**
     * Port sharing and the local port only matter when the socket is created, so both are refused
     * while active (113 here, 106 in setLocalPort).
     */
    public void setShareLocalPort(boolean newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state == 2)
                throw new ProtocolException(113, "Cannot change ShareLocalPort option while the control is Active.");

            shareLocalPort = newValue;
        }
    }

    public void setLocalPort(int newValue) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state == 2)
                throw new ProtocolException(106, "Cannot change the LocalPort while control is Active.");

            localPort = newValue;
        }
    }

    /**
     * While active it returns the bound port, which differs from localPort when localPort is 0 and
     * the system chose a port.
     */
    public int getLocalPort()
    {
        synchronized (syncObject)
        {
            return state == 2 ? socket.getLocalPort() : localPort;
        }
    }

    /**
     * While active, a name that does not resolve throws and leaves remoteHost unchanged. While
     * inactive the name is stored unresolved and is first resolved at open.
     */
    public void setRemoteHost(String value) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (value == null)
                value = "";

            try
            {
                if (state == 2)
                    packet.setAddress(java.net.InetAddress.getByName(value));
            }
            catch (UnknownHostException ex)
            {
                throw new ProtocolException(ex);
            }

            remoteHost = value;
        }
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    /**
     * While active the shared packet is redirected at once, so the next send goes to the new port.
     */
    public void setRemotePort(int value) throws ProtocolException
    {
        synchronized (syncObject)
        {
            if (state == 2)
                packet.setPort(value);

            remotePort = value;
        }
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    // #region Dispatch Helpers

    public void dispatchData(byte[] data, String remoteHost, int remotePort)
    {
        // listener is read once into a local, so the null test and the call use the same
        // reference.
        DataListener l = listener;

        if (l != null)
            l.fireDataIn(data, remoteHost, remotePort);
    }

    @Override
    public void onError(int code, String message)
    {
        DataListener l = listener;

        if (l != null)
            l.fireError(code, message);
    }

    // #endregion

    // #region Receive Thread

    // Receive thread
    class ReceiveThread extends Thread
    {
        /**
         * Receiver state: 1 receiving, 2 stopped, 3 paused. The outer class changes it while
         * holding syncObject, and dispatchPacket checks it under the same lock.
         */
        private int state = 1;
        private MulticastSocket socket = MulticastConnection.this.socket;
        private int bufferSize = MulticastConnection.this.getBufferSize();
        private DatagramPacket packet;

        ReceiveThread(boolean daemon)
        {
            packet = new DatagramPacket(new byte[bufferSize], bufferSize);
            this.setDaemon(daemon);
        }

        void stopReceiving()
        {
            state = 2;

            // Called with syncObject held, as notify requires; it wakes a paused dispatch so it can
            // see the stop.
            MulticastConnection.this.syncObject.notify();
        }

        /**
         * Takes effect at the next dispatch: the thread still receives and counts the datagram,
         * then holds it until resumed or stopped.
         */
        void pause()
        {
            state = 3;
        }

        /**
         * The caller holds syncObject, so notify can wake the dispatch waiting while paused.
         */
        void resumeReceiving()
        {
            state = 1;

            MulticastConnection.this.syncObject.notify();
        }

        private void dispatchPacket()
        {
            // Update byte-count for elapsed data
            int packetSize = packet.getLength();
            // The datagram is copied out because the packet buffer is reused by the next receive.
            byte[] data = new byte[packetSize];
            System.arraycopy(packet.getData(), 0, data, 0, packetSize);

            // Counted on receipt, before any pause, so held or dropped datagrams are still
            // counted.
            onTransfer(packetSize);

            synchronized (MulticastConnection.this.syncObject)
            {
                // If paused, sleep until notified
                while (state == 3)
                {
                    try
                    {
                        MulticastConnection.this.syncObject.wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }

                // After a stop, the held datagram is dropped rather than delivered.
                if (state == 1)
                {
                    dispatchData(data, packet.getAddress().getHostAddress(), packet.getPort());
                }
            }
        }

        @Override
        public void run()
        {
            // Set after a successful receive, so the datagram is dispatched at the top of the next
            // pass, after the while condition has checked for a stop.
            boolean inProgress = false;

            while (state != 2)
            {
                // Is a previous packet received?
                if (inProgress)
                {
                    dispatchPacket();

                    // receive shrinks the packet length to the last datagram, so it is restored to
                    // the full buffer size; otherwise later datagrams would be cut to that length.
                    packet.setLength(bufferSize);
                    inProgress = false;
                }

                try
                {
                    // Caution: receive blocks
                    socket.receive(packet);
                    inProgress = true;
                }
                catch (InterruptedIOException ex)
                {
                    // Shut down?
                    continue;
                }
                catch (IOException ex)
                {
                    // Closing the socket makes receive throw; with state 2 the thread ends
                    // quietly, and otherwise the error goes to setError and receiving continues.
                    synchronized (MulticastConnection.this.syncObject)
                    {
                        if (state == 2)
                            return;

                        ProtocolException ipwEx = new ProtocolException(ex);
                        setError(ipwEx);
                    }
                    continue;
                }
            }
        }
    }

    // #endregion

    // Event
    @Override
    void interruptWait()
    {
        synchronized (syncObject)
        {
            super.interruptWait();

            // Allow the close method to be invoked so that the Multicast control
            // will close on any IO
            try
            {
                // After the base wait is interrupted, deactivating stops the receiver and closes
                // the socket; a ProtocolException from setActive is ignored.
                setActive(false);
            }
            catch (ProtocolException ex2)
            {
            }
        }
    }

    // #endregion

    public void initialize()
    {
        // Restores the declared field defaults through reset.
        reset();
    }

}
