package teltetix;

/**
  The Error event of the Filemailer component.
**/
public class FilemailerErrorEvent extends java.util.EventObject {
	/**
  An error code unique to this condition.
**/
public int errorCode = 0;
	/**
  A human-readable description of the error.
**/
public String description = null;

	//The constructor.
	FilemailerErrorEvent(Object source) { super(source); }

}
