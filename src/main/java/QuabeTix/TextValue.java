/*
 * Holds a text value; setText turns null into an empty string.
 */
package QuabeTix;

public class TextValue
    extends BaseRecord implements Cloneable {
  private String text = "";

  public String getText() {
    return this.text;
  }

  public void setText(String text) {
    if (text == null) {
      text = "";
    }
    this.text = text;
  }

  public TextValue() {
  }

  /**
   * Unlike setText, this constructor stores null as given.
   */
  public TextValue(String text) {
    this.text = text;
  }

  @Override
  public Object clone()
      throws CloneNotSupportedException {
    // Relies on Object.clone's field copy; the String field is immutable, so sharing it is enough.
    TextValue value =
        (TextValue) super.clone();
    return value;
  }
}
