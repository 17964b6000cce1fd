/*
 * Holds one String that only a constructor sets, empty by default, as a BaseRecord. clone defers
 * to the superclass.
 */
package QuabeTix;

public class TextHolder extends BaseRecord implements Cloneable {
  private String text;
  
  public TextHolder(String theText) {
    this.text = theText;
  }
  
  public TextHolder() {
    this.text = "";
  }
  
  public String getText() {
    return this.text;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
