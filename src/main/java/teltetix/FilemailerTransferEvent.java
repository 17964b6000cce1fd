package teltetix;

/**
  The Transfer event of the Filemailer component.
**/
public class FilemailerTransferEvent extends java.util.EventObject {
	/**
  Identifies the direction of the transfer.
**/
public int direction = 0;
	/**
  The total number of bytes transferred.
**/
public long bytesTransferred = 0l;
	/**
  A percentage indicating how much of the transfer has been completed.
**/
public int percentDone = 0;

	//The constructor.
	FilemailerTransferEvent(Object source) { super(source); }

}
