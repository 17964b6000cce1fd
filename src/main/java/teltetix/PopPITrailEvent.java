package teltetix;

import java.util.EventObject;

/*
 * This event fires on every command sent or response received to/from the POP3 server.
 */
public class PopPITrailEvent extends EventObject{


    /**
     * This is the direction code the engine passes for the command or reply.
     */
    public int direction;

  
    public String message;

  
    PopPITrailEvent(Object source) { 

      super(source);

      this.direction = 0;        

      this.message = null;        

    }

  


}
