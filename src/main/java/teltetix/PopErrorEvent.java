package teltetix;

import java.util.EventObject;

/*
 * This event is fired in case of an exception.
 */
public class PopErrorEvent extends EventObject{


  
    /**
     * For failures thrown by a handler, this is the code of the wrapping ProtocolException, which
     * is built with -1.
     */
    public int errorCode;

  
    public String description;

  
    PopErrorEvent(Object source) { 

      super(source);

      this.errorCode = 0;        

      // For failures thrown by a handler, this holds the wrapped message.
      this.description = null;        

    }

  


}
