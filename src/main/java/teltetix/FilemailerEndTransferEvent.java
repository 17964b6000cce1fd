package teltetix;

/**
  The EndTransfer event of the Filemailer component.
**/
public class FilemailerEndTransferEvent extends java.util.EventObject {
	/**
  Identifies the direction of the transfer.
**/
public int direction = 0;

	//The constructor.
	FilemailerEndTransferEvent(Object source) { super(source); }

}
