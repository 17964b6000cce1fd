package teltetix;

import java.util.EventObject;

/*
 * This event is fired for each entry of a message listing.
 */
public class PopMessageListEvent extends EventObject{


    public int messageNumber;

  
    /**
     * This is only filled for listings that carry UIDs.
     */
    public String messageUID;

  
    /**
     * This is the size as reported in the listing entry.
     */
    public int messageSize;

  
    PopMessageListEvent(Object source) { 

      super(source);

      this.messageNumber = 0;        

      this.messageUID = null;        

      this.messageSize = 0;        

    }

  


}
