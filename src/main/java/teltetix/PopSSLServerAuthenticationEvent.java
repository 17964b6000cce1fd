package teltetix;

import java.util.EventObject;

/*
 * Information about the server certificate is returned through this event before authentication takes place.
 */
public class PopSSLServerAuthenticationEvent extends EventObject{


    /*
     * This parameter contains the certificate to be accepted or rejected.
     */
    public byte[] certEncoded;

  
    /**
     * These strings describe the certificate, and status gives the engine's verdict on it.
     */
    public String certSubject;

  
    public String certIssuer;

  
    public String status;

  
    /**
     * This starts as the engine's current decision. Whatever value it has when the handler returns
     * is copied back to the engine, even if the handler throws.
     */
    public boolean accept;

  
    PopSSLServerAuthenticationEvent(Object source) { 

      super(source);

      this.certEncoded = null;        

      this.certSubject = null;        

      this.certIssuer = null;        

      this.status = null;        

      this.accept = false;        

    }

  


}
