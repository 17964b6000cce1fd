/*
 * Level, message and type of one log entry, filled in by Certmgr.fireLog.
 */
package teltetix;

import java.util.EventObject;

public class CertmgrLogEvent extends EventObject {

  public int logLevel = 0;
  public String message = null;
  public String logType = null;

  CertmgrLogEvent(Object source) {super(source);}
}
