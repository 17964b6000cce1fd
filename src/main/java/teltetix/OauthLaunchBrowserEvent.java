package teltetix;

/**
 * Fired when the authorization URL is to be opened in a browser; the handler may change the URL
 * and the command that launches it.
 */
public class OauthLaunchBrowserEvent extends java.util.EventObject {
  public String URL;

  public String command;

  OauthLaunchBrowserEvent( Object source )
  {
    super( source );
    URL = null;
    command = null;
  }

}
