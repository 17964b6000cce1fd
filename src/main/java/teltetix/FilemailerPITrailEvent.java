package teltetix;

/**
  The PITrail event of the Filemailer component.
**/
public class FilemailerPITrailEvent extends java.util.EventObject {
	/**
  Indicates the direction of the message.
**/
public int direction = 0;
	/**
  An SMTP command or result is represented by this field.
**/
public String message = null;

	//The constructor.
	FilemailerPITrailEvent(Object source) { super(source); }

}
