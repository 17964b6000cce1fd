package teltetix;

/**
 * Fired when the local web server receives the redirect back from the authorization server; the
 * handler may set the headers and body of the page returned to the browser.
 */
public class OauthReturnURLEvent extends java.util.EventObject {
  public String URLPath;

  public String queryString;

  public String responseHeaders;

  public String responseBody;

  OauthReturnURLEvent( Object source )
  {
    super( source );
    URLPath = null;
    queryString = null;
    responseHeaders = null;
    responseBody = null;
  }

}
