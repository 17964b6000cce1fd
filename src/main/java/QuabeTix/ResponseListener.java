/*
 * Callback receiving either an error code with description or a multi-field response.
 */
package QuabeTix;

public abstract interface ResponseListener
{
  public abstract void fireError(int code, String description);
  
  public abstract void fireResponse(int code, String text, String extra, int first, int second, int third, String detail, boolean flag);
}
