package teltetix;

import java.util.EventObject;

/*
 * Used to communicate status about the connection to the server.
 */
public class PopConnectionStatusEvent extends EventObject{


    /**
     * This is the kind of connection event being reported.
     */
    public String connectionEvent;

  
    public int statusCode;

  
    public String description;

  
    /**
     * Fields start null or zero, and the Pop fire method fills them in.
     */
    PopConnectionStatusEvent(Object source) { 

      super(source);

      this.connectionEvent = null;        

      this.statusCode = 0;        

      this.description = null;        

    }

  


}
