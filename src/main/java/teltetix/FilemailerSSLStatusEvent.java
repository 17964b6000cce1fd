package teltetix;

/**
  The SSLStatus event of the Filemailer component.
**/
public class FilemailerSSLStatusEvent extends java.util.EventObject {
	/**
  Indicates the progress of the secure connection.
**/
public String message = null;

	//The constructor.
	FilemailerSSLStatusEvent(Object source) { super(source); }

}
