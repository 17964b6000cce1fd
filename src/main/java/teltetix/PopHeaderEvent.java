package teltetix;

import java.util.EventObject;

/*
 * This event is fired for each header of a retrieved message.
 */
public class PopHeaderEvent extends EventObject{


    /**
     * This is the header name, given with its value once per header.
     */
    public String field;

  
    public String value;

  
    PopHeaderEvent(Object source) { 

      super(source);

      this.field = null;        

      this.value = null;        

    }

  


}
