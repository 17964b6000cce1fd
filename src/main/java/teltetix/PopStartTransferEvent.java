package teltetix;

import java.util.EventObject;

/*
 * This event is fired when a download/upload is starting.
 */
public class PopStartTransferEvent extends EventObject{


    /**
     * This is the direction code for the transfer that is starting.
     */
    public int direction;

  

    PopStartTransferEvent(Object source) { 

      super(source);

      this.direction = 0;        

    }

  


}
