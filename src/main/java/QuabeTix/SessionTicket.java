/*
 * Holds a ticket id and secret, the host it belongs to and its creation time, which drives expiry
 * and ordering.
 */
package QuabeTix;

public class SessionTicket {
    private String host;
    private byte[] id;
    private byte[] secret;
    private long createdAt;

    /**
     * Creation time is taken here, so expiry counts from construction; the arrays are stored as
     * given.
     */
    public SessionTicket(byte[] id, byte[] secret) {
        this.id = id;
        this.secret = secret;
        this.createdAt = System.currentTimeMillis();
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getSecret() {
        return secret;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * False for a null argument, and also while no host has been set.
     */
    public boolean matchesHost(String host) {
        if (host != null) {
            return host.equals(this.host);
        } else {
            return false;
        }
    }

    public String getIdHex() {
        return toHex(id);
    }

    public boolean isValid() {
        // Return false if no id
        if (id == null || id.length == 0) {
            return false;
        }
        // Tickets expire after 10 hours
        return System.currentTimeMillis() < (createdAt + 36000000L);
    }

    /**
     * Strictly earlier creation only; equal timestamps give false, and a null other gives true.
     */
    public boolean isOlderThan(SessionTicket other) {
        if (other == null) {
            return true;
        }
        return !(this.createdAt >= other.createdAt);
    }

    public static String toHex(byte[] input) {
        return StringUtil.bytesToString(MultiFormatCodec.hexEncode(input, true));
    }

    /**
     * Compares byte by byte after the length check; both serverId and this ticket's id must be
     * non-null.
     */
    public boolean matchesId(byte[] serverId) {
        if (serverId.length != this.id.length) {
            return false;
        }
        for (int i = 0; i < serverId.length; i++) {
            if (serverId[i] != this.id[i]) {
                return false;
            }
        }
        return true;
    }
}
