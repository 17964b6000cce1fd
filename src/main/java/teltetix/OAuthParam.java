/*
 * Keeps one Parameter for its lifetime; package code reaches it through getParam, while public
 * callers see only name and value strings.
 */
package teltetix;

import QuabeTix.Parameter;
import QuabeTix.ProtocolException;

/**
 * Public wrapper around a Parameter name and value pair. Setter failures are rethrown as
 * TelteTixException.
 */
public class OAuthParam implements Cloneable {
    private Parameter param = null;

    public OAuthParam() {
        param = new Parameter();
    }

    /**
     * Adopts the given Parameter itself, so changes through either reference are seen by both.
     */
    OAuthParam(Parameter param) {
        this.param = param;
    }

    public OAuthParam(String name, String value) {
        param = new Parameter(name, value);
    }

    Parameter getParam() { return param; }

    public String getName() {
        return param.getName();
    }
    public void setName(String value) throws TelteTixException {
        try {
            param.setName(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getValue() {
        return param.getValue();
    }
    public void setValue(String value) throws TelteTixException {
        try {
            param.setValue(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    /**
     * Returns a new wrapper around param.clone() rather than sharing this instance's Parameter.
     */
    public Object clone() throws CloneNotSupportedException {
        return new OAuthParam((Parameter) param.clone());
    }
}
