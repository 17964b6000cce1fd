/*
 * Resolves host names and addresses on background threads, one LookupThread per request, and
 * publishes the latest result in shared fields. startRequest numbers each request, queues its
 * thread under syncObject and then starts it. The thread does its lookup outside the lock, then
 * under the lock writes hostName, address and allAddresses, records any error, notifies the
 * listener and removes itself from the queue. resolveHostName and resolveAddress only start a
 * request and return the fields as they stand when they return. The adapter and DHCP queries
 * return fixed empty values or throw error 702.
 */
package QuabeTix;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

public class HostLookup extends ProtocolSettings {

    /**
     * Total requests ever started; it is also the source of request ids, so the first id is 1. It
     * is never reduced by trimming the queue.
     */
    private int requestCount = 0;

    /**
     * Capacity checked by startRequest. With 0, every request fails at once as the queue counts as
     * full.
     */
    private int maxRequests = 1000;
    /**
     * Threads started and neither finished nor cancelled, oldest first; guarded by syncObject.
     */
    private Vector pendingRequests = new Vector();
    /**
     * hostName, address and allAddresses hold the result of the most recently completed,
     * uncancelled request and are written only under syncObject.
     */
    protected String hostName = "";
    protected String address = "";
    protected String allAddresses = "";

    /**
     * Set only when the owner implements ErrorAndCompleteListener; otherwise completion and error
     * events are dropped.
     */
    private ErrorAndCompleteListener listener = null;

    public HostLookup(Object owner, Object context) {
        super(context);
        if (owner instanceof ErrorAndCompleteListener) {
            this.listener = (ErrorAndCompleteListener) owner;
        }
    }

    @Override
    protected String processConfigProperty(ConfigEntry configEntry) throws ProtocolException {
        // With a value, "MaxRequests" sets the capacity and returns an empty string. Given by name
        // alone, it returns the current capacity as text. Other names go to the superclass.
        if (!configEntry.matchesName("MaxRequests")) {
            return super.processConfigProperty(configEntry);
        }
        if (!configEntry.isNameOnly()) {
            setMaxRequests(configEntry.getInteger());
            return "";
        }
        return "" + getMaxRequests();
    }

    public void dhcpRelease() throws ProtocolException {
        throw new ProtocolException(702, "DHCPRelease is not available in Java.");
    }

    public void dhcpRenew() throws ProtocolException {
        throw new ProtocolException(702, "DHCPRenew is not available in Java.");
    }

    public String displayDns() throws ProtocolException {
        throw new ProtocolException(702, "DisplayDNS is not available in Java.");
    }

    public boolean flushDns() throws ProtocolException {
        throw new ProtocolException(702, "FlushDNS is not available in Java.");
    }

    public String getMacAddress(String host) throws ProtocolException {
        throw new ProtocolException(702, "GetMAC is not available in Java.");
    }

    /**
     * Refused with error 132 while any request is pending, so the capacity cannot be changed under
     * a running queue.
     */
    public void setMaxRequests(int maxRequests) throws ProtocolException {
        synchronized (this.syncObject) {
            if (this.pendingRequests.size() > 0) {
                throw new ProtocolException(132, "Request queue must be empty for this operation.");
            }
            this.maxRequests = maxRequests;
        }
    }

    public int getMaxRequests() {
        return this.maxRequests;
    }

    /**
     * The lookup runs asynchronously, so the value returned may still be from an earlier request.
     */
    public String resolveHostName(String target) throws ProtocolException {
        startHostNameRequest(target);
        return this.hostName;
    }

    public String resolveAddress(String target) throws ProtocolException {
        startAddressRequest(target);
        return this.address;
    }

    /**
     * Builds the thread and adds it to the queue under the lock, then starts it after the lock is
     * released. The thread is in the queue before it runs, so its removeElement at the end always
     * finds it.
     */
    private void startRequest(String target, int type) throws ProtocolException {
        LookupThread lookupThread;
        synchronized (this.syncObject) {
            // Example: with maxRequests 1000 and 1000 requests pending, the call throws error 131
            // and no id is used up.
            if (this.pendingRequests.size() == this.maxRequests) {
                throw new ProtocolException(131, "Request queue is full.");
            }
            HostLookup hostLookup = this;
            Vector vector = hostLookup.pendingRequests;
            int requestId = this.requestCount + 1;
            this.requestCount = requestId;
            lookupThread = hostLookup.new LookupThread(target, type, requestId, this.useDaemonThreads);
            vector.add(lookupThread);
        }
        lookupThread.start();
    }

    public void startHostNameRequest(String target) throws ProtocolException {
        startRequest(target, 1);
    }

    public String getAddress() {
        String result;
        synchronized (this.syncObject) {
            result = this.address;
        }
        return result;
    }

    public void startAddressRequest(String target) throws ProtocolException {
        startRequest(target, 2);
    }

    public String getHostName() {
        String result;
        synchronized (this.syncObject) {
            result = this.hostName;
        }
        return result;
    }

    /**
     * Any lookup failure of the local host yields an empty string rather than an exception.
     */
    public String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "";
        }
    }

    public String getAllAddresses() {
        String result;
        synchronized (this.syncObject) {
            result = this.allAddresses;
        }
        return result;
    }

    /**
     * A negative limit counts as 0. The oldest entries are cancelled and dropped until at most i
     * remain. For example, with 5 pending, trimQueue(2) cancels the 3 oldest. A cancelled thread
     * still finishes its lookup but publishes nothing and fires no completion.
     */
    public void trimQueue(int i) {
        if (i < 0) {
            i = 0;
        }
        synchronized (this.syncObject) {
            while (this.pendingRequests.size() > i) {
                ((LookupThread) this.pendingRequests.elementAt(0)).cancel();
                this.pendingRequests.removeElementAt(0);
            }
        }
    }

    public int getQueueSize() {
        int size;
        synchronized (this.syncObject) {
            size = this.pendingRequests.size();
        }
        return size;
    }

    public void clearQueue() throws ProtocolException {
        trimQueue(0);
    }

    /**
     * Counts every request started, not only pending ones.
     */
    public int getRequestCount() {
        int count;
        synchronized (this.syncObject) {
            count = this.requestCount;
        }
        return count;
    }

    public void setAdapterIndex(int i) throws ProtocolException {
        // Throws error 702 unless the disabled flag inherited from the superclass is set; the
        // index is never stored.
        if (!this.disabled) {
            throw new ProtocolException(702, "Adapter information is not available in Java.");
        }
    }

    /**
     * Waits on syncObject for up to 50 ms, which releases the lock meanwhile. An interrupt ends
     * the wait silently.
     */
    @Override
    public void pause() throws ProtocolException {
        synchronized (this.syncObject) {
            try {
                this.syncObject.wait(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * LookupThread calls this while holding syncObject, so the listener runs under that lock.
     * Success is reported as code 0 with "OK".
     */
    public void onRequestComplete(int requestId, ProtocolException error) {
        ErrorAndCompleteListener errorAndCompleteListener = this.listener;
        if (errorAndCompleteListener != null) {
            if (error != null) {
                errorAndCompleteListener.fireRequestComplete(requestId, error.getErrorCode(), error.getMessage());
            } else {
                errorAndCompleteListener.fireRequestComplete(requestId, 0, "OK");
            }
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        ErrorAndCompleteListener errorAndCompleteListener = this.listener;
        if (errorAndCompleteListener != null) {
            errorAndCompleteListener.fireError(errorCode, description);
        }
    }

    /**
     * These adapter and network-configuration getters return fixed empty, false or zero values.
     */
    public String getAdapterName() {
        return "";
    }

    public String getAdapterDescription() {
        return "";
    }

    public String getIpAddress() {
        return "";
    }

    public String getSubnetMask() {
        return "";
    }

    public String getGateway() {
        return "";
    }

    public String getDnsServer() {
        return "";
    }

    public String getDhcpServer() {
        return "";
    }

    public String getLeaseStart() {
        return "";
    }

    public boolean isDhcpEnabled() {
        return false;
    }

    public boolean isWinsEnabled() {
        return false;
    }

    public String getDomainName() {
        return "";
    }

    public String getOtherDnsServers() {
        return "";
    }

    public boolean isDnsEnabled() {
        return false;
    }

    public String getAdapterStatus() {
        return "";
    }

    public String getAdapterPhysicalAddress() {
        return "";
    }

    public String getNodeType() {
        return "";
    }

    public boolean isRoutingEnabled() {
        return false;
    }

    public String getAdapterSecondaryWinsServer() {
        return "";
    }

    public String getAdapterPrimaryWinsServer() {
        return "";
    }

    public int getAdapterCount() {
        return 0;
    }

    public String getAdapterBroadcastAddress() {
        return "";
    }

    public int getAdapterDeviceIndex() {
        return 0;
    }

    public boolean isArpProxy() {
        return false;
    }

    public String getAdapterType() {
        return "";
    }

    public String getHostAliases() {
        return "";
    }

    public int getAdapterIndex() {
        return 0;
    }

    public String getAdapterLeaseExpires() {
        return "";
    }

    public String getAdapterOtherIpAddresses() {
        return "";
    }

    public String getDhcpScope() {
        return "";
    }

    /**
     * Performs one lookup. Type 1 asks InetAddress for the host name of target; type 2 asks for
     * all its addresses.
     */
    class LookupThread extends Thread {

        /**
         * Cleared by cancel; run checks it under syncObject before publishing anything.
         */
        private boolean active = true;

        private String target;

        private int requestId;

        private int type;

        LookupThread(String target, int type, int requestId, boolean daemon) {
            this.target = target;
            this.type = type;
            this.requestId = requestId;
            setDaemon(daemon);
        }

        void cancel() {
            this.active = false;
        }

        @Override
        public void run() {
            String resolved;
            String allAddresses;
            // The lookup runs outside the lock, so a slow name query doesn't block callers or
            // other threads.
            int type = this.type;
            ProtocolException error = null;
            if (type != 1) {
                if (type == 2) {
                    try {
                        // Example: a target with addresses A, B and C gives resolved "A" and
                        // allAddresses "B C ", with a trailing space.
                        InetAddress[] allByName = InetAddress.getAllByName(this.target);
                        int length = allByName.length;
                        // the first address is reported on its own and left out of the list
                        int index = 1;
                        StringBuffer stringBuffer = new StringBuffer();
                        while (index < length) {
                            stringBuffer.append(allByName[index].getHostAddress());
                            stringBuffer.append(" ");
                            index++;
                        }
                        allAddresses = stringBuffer.toString();
                        resolved = length > 0 ? allByName[0].getHostAddress() : "";
                    } catch (IOException e) {
                        error = new ProtocolException(e);
                        allAddresses = "";
                        resolved = "";
                    }
                } else {
                    return;
                }
            } else {
                try {
                    resolved = InetAddress.getByName(this.target).getHostName();
                } catch (IOException e) {
                    error = new ProtocolException(e);
                    resolved = "";
                }
                allAddresses = "";
            }
            // Type 1 stores the looked-up name and echoes target as the address; type 2 does the
            // reverse. The three fields therefore always describe one request together. Any error
            // is recorded before the listener is told, and the thread leaves the queue last.
            synchronized (HostLookup.this.syncObject) {
                if (this.active) {
                    switch (this.type) {
                        case 1:
                            HostLookup.this.hostName = resolved;
                            HostLookup.this.address = this.target;
                            HostLookup.this.allAddresses = "";
                            break;
                        case 2:
                            HostLookup.this.hostName = this.target;
                            HostLookup.this.address = resolved;
                            HostLookup.this.allAddresses = allAddresses;
                            break;
                    }
                    if (error != null) {
                        HostLookup.this.setErrorFrom(error);
                    }
                    HostLookup.this.onRequestComplete(this.requestId, error);
                    HostLookup.this.pendingRequests.removeElement(this);
                }
            }
        }
    }
}
