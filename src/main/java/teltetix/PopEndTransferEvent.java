package teltetix;

import java.util.EventObject;

/*
 * This event is fired when a download/upload is complete.
 */
public class PopEndTransferEvent extends EventObject{


    /**
     * This is the direction code of the finished transfer, as passed on by the engine.
     */
    public int direction;

  

    PopEndTransferEvent(Object source) { 

      super(source);

      this.direction = 0;        

    }

  


}
