package teltetix;

import java.util.EventObject;

/**
 * Carries the HTTP status line returned by the server.
 */
public class WebformStatusEvent extends EventObject {
  // The version of the HTTP protocol the server is using.
  public String HTTPVersion = null;
  // The status code returned by the server.
  public int statusCode = 0;
  // A description of the status code.
  public String description = null;

  WebformStatusEvent(Object source) {
	  super(source);
  }
}
