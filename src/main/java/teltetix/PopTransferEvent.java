package teltetix;

import java.util.EventObject;

/*
 * This event is fired as output data is sent or received.
 */
public class PopTransferEvent extends EventObject{


  
    public int direction;

  
    public long bytesTransferred;

  
    /**
     * This is the percentage reported by the engine for the transfer.
     */
    public int percentDone;

  
    /**
     * These are the raw bytes of this chunk. EOL marks whether the chunk ends a line.
     */
    public byte[] text;

  
    public boolean EOL;

  
    PopTransferEvent(Object source) { 

      super(source);

      this.direction = 0;        

      this.bytesTransferred = 0;        

      this.percentDone = 0;        

      this.text = null;        

      this.EOL = false;        

    }

  


}
