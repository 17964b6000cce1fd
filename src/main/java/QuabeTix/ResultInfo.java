/*
 * A roster record that links a jid with names, a group, a subscription value and a count, plus an
 * optional XmppClient to notify. setGroup pushes the updated record to that client through
 * updateRosterItem; the other setters only store their value. equals also accepts a bare
 * AddressParts and compares it with the jid.
 */
package QuabeTix;

/**
 * Holds one roster entry; equality is decided by the wrapped jid only, so jid must be set
 * before equals is called.
 */
public class ResultInfo extends BaseRecord2 {
    AddressParts jid = null;
    String realName = "";
    String nickName = "";
    int subscription = 0;
    String group = "";
    String summary = "";
    int count = 0;
    String defaultStatus = "Available.";
    XmppClient listener = null;

    public ResultInfo(XmppClient xmppClient) {
        this.group = "";
        this.jid = null;
        this.nickName = "";
        this.realName = "";
        this.subscription = 0;
        // The no-argument constructor passes null here, so group changes on such entries notify
        // nobody.
        this.listener = xmppClient;
    }

    public ResultInfo() {
        this((XmppClient) null);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResultInfo) {
            // Compares only the jids, so entries with different names or groups but the same jid
            // are equal.
            return this.jid.equals(((ResultInfo) obj).jid);
        }
        if (obj instanceof AddressParts) {
            return this.jid.equals(obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public String getGroup() {
        return this.group;
    }

    public String getId() {
        // Reads fullName from the jid, so it needs jid to be set.
        return this.jid.fullName;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getRealName() {
        return this.realName;
    }

    public int getSubscription() {
        return this.subscription;
    }

    public void setGroup(String str) {
        this.group = str;
        if (this.listener != null) {
            this.listener.updateRosterItem(this);
        }
    }

    public void setNickName(String str) {
        this.nickName = str;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
