/*
 * Splits an address of the form user@host/path into user, host and path, taking the host or path
 * from the given defaults when the address lacks them, then rebuilds userHost and fullName from
 * the parts. Every parse starts from cleared fields, so nothing carries over between calls.
 * Equality looks only at userHost, ignoring case, and accepts either another instance or a plain
 * String.
 */
package QuabeTix;

class AddressParts {
    String userHost = "";
    String fullName = "";
    String user = "";
    String host = "";
    String path = "";

    AddressParts(String name) {
        parse(name, "", "");
    }

    AddressParts(String user, String host) {
        parse(user, host, "");
    }

    AddressParts(String user, String host, String path) {
        parse(user, host, path);
    }

    public void clear() {
        path = "";
        host = "";
        user = "";
        fullName = "";
        userHost = "";
    }

    public void parse(String userFullName, String serverHost, String serverPath) {
        clear();

        int slashPos = userFullName.indexOf("/");
        if (slashPos >= 0) {
            path = userFullName.substring(slashPos + 1);
            user = userFullName.substring(0, slashPos);
        } else {
            path = serverPath;
            user = userFullName;
        }

        int atPos = user.indexOf("@");
        if (atPos >= 0) {
            host = user.substring(atPos + 1);
            user = user.substring(0, atPos);
        } else {
            host = serverHost;
        }

        if (user.length() == 0) {
            userHost = host;
        } else if (host.length() == 0) {
            userHost = user;
        } else {
            userHost = user + "@" + host;
        }

        if (path.length() == 0) {
            fullName = userHost;
        } else {
            fullName = userHost + "/" + path;
        }
    }

    @Override
    public boolean equals(java.lang.Object another) {
        if (another instanceof AddressParts) {
            return userHost.equalsIgnoreCase(((AddressParts) another).userHost);
        } else if (another instanceof String) {
            return userHost.equalsIgnoreCase((String) another);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
