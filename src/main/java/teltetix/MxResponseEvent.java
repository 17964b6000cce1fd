/*
 * One response from Mx, with request id, domain, mail server, precedence, time to live, status,
 * description and authority flag; each field starts at its default and is filled in by Mx after
 * construction.
 */
package teltetix;

import java.util.EventObject;

public class MxResponseEvent extends EventObject {

  public int requestId;
  public String domain;
  public String mailServer;
  public int precedence;
  public int timeToLive;
  public int statusCode;
  public String description;
  public boolean authoritative;

  MxResponseEvent(Object source) {
    super(source);
    requestId = 0;
    domain = null;
    mailServer = null;
    precedence = 0;
    timeToLive = 0;
    statusCode = 0;
    description = null;
    authoritative = false;
  }


}
