package teltetix;

/**
  The StartTransfer event of the Filemailer component.
**/
public class FilemailerStartTransferEvent extends java.util.EventObject {
	/**
  Identifies the direction of the transfer.
**/
public int direction = 0;

	//The constructor.
	FilemailerStartTransferEvent(Object source) { super(source); }

}
