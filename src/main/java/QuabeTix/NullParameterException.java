/*
 * Rejects a null argument with a message naming the parameter.
 */
package QuabeTix;

public class NullParameterException extends IllegalArgumentException{
    public NullParameterException(String parameterName) {
        super("Parameter " + parameterName + " cannot be null.");
    }
}
