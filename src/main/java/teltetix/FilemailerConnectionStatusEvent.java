package teltetix;

/**
  The ConnectionStatus event of the Filemailer component.
**/
public class FilemailerConnectionStatusEvent extends java.util.EventObject {
	/**
  Information describing the current connection status.
**/
public String connectionEvent = null;
	/**
  The status code associated with a given connection status.
**/
public int statusCode = 0;
	/**
  A human-readable description of a given status code.
**/
public String description = null;

	//The constructor.
	FilemailerConnectionStatusEvent(Object source) { super(source); }

}
