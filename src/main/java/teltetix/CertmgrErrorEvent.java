/*
 * Carries the error code and description that Certmgr's fire methods pass to error listeners.
 */
package teltetix;

import java.util.EventObject;

public class CertmgrErrorEvent extends EventObject {

  public int errorCode = 0;
  public String description = null;

  CertmgrErrorEvent(Object source) {super(source);}
}
