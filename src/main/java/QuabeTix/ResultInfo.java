package QuabeTix;

/**
 * Holds one roster entry; equality is decided by the wrapped detail only, so detail must be set
 * before equals is called.
 */
public class ResultInfo extends BaseRecord2 {
    AddressParts detail = null;
    String label = "";
    String payload = "";
    int code = 0;
    String status = "";
    String summary = "";
    int count = 0;
    String defaultStatus = "Available.";
    XmppClient listener = null;

    /**
     * Status changes are pushed to the given client; a null client means changes stay local.
     */
    public ResultInfo(XmppClient xmppClient) {
        this.status = "";
        this.detail = null;
        this.payload = "";
        this.label = "";
        this.code = 0;
        this.listener = xmppClient;
    }

    public ResultInfo() {
        this((XmppClient) null);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResultInfo) {
            return this.detail.equals(((ResultInfo) obj).detail);
        }
        if (obj instanceof AddressParts) {
            return this.detail.equals(obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public String getStatus() {
        return this.status;
    }

    public String getDetailLabel() {
        return this.detail.fullName;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getLabel() {
        return this.label;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Every status change, even to the same value, notifies the client with this entry.
     */
    public void setStatus(String str) {
        this.status = str;
        if (this.listener != null) {
            this.listener.updateRosterItem(this);
        }
    }

    public void setPayload(String str) {
        this.payload = str;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
