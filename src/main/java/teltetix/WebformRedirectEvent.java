package teltetix;

import java.util.EventObject;

/**
 * Event whose accept field a handler sets to decide whether the redirect to location is followed.
 */
public class WebformRedirectEvent extends EventObject {
  // The absolute URL to which the client is being redirected.
  public String location = null;
  // Indicates whether the client should be redirected to the given URL.
  public boolean accept = false;

  WebformRedirectEvent(Object source) {
	  super(source);
  }
}
