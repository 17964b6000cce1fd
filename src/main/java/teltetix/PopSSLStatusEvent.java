package teltetix;

import java.util.EventObject;

/*
 * This event shows the ssl handshake messages from the server.
 */
public class PopSSLStatusEvent extends EventObject{


    // The secure connection status message.
    public String message;

  
    /**
     * The message starts null and is set from the engine's status text.
     */
    PopSSLStatusEvent(Object source) { 

      super(source);

      this.message = null;        

    }

  


}
