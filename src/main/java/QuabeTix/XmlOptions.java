/*
 * Holds the XML declaration settings: version, encoding and standalone, which default to "1.0",
 * "utf-8" and true, and resetDefaults restores those values. Both string setters turn null into an
 * empty string, and isVersionEmpty tests for that empty version. The three-argument constructor
 * stores its values exactly as given.
 */
package QuabeTix;

public class XmlOptions extends BaseRecord implements Cloneable {
    private String version = "1.0";
    private String encoding = "utf-8";
    private boolean standalone = true;

    public XmlOptions() {
    }

    public XmlOptions(String ver, String enc, boolean alone) {
        this.version = ver;
        this.encoding = enc;
        this.standalone = alone;
    }

    public void resetDefaults() {
        this.version = "1.0";
        this.encoding = "utf-8";
        this.standalone = true;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String newVersion) {
        this.version = newVersion == null ? "" : newVersion;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String newEncoding) {
        this.encoding = newEncoding == null ? "" : newEncoding;
    }

    public boolean isStandalone() {
        return this.standalone;
    }

    public void setStandalone(boolean flag) {
        this.standalone = flag;
    }

    public boolean isVersionEmpty() {
        return this.version.length() <= 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
